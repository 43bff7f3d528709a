// The notice of a comment addressed to a user (CardCommentWorkerBean.createCardInfoDescription): bound to card,
// comment and user (the recipient); sets cardInfoDescr.
cardInfoDescr = "${card.description} (${comment})".toString()
