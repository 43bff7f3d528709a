// The mail of a comment addressed to a user (CardCommentWorkerBean.sendCardNotifications): bound to card, comment,
// user (the sender), users (the addressees), currentUser (the recipient), commentUserName and currentTs; sets the
// subject and the body.
subject = "New comment: ${card.description}".toString()
body = "Hello, ${currentUser.name ?: currentUser.login}!<br>${commentUserName} commented on ${card.description} " +
        "(${currentTs}):<br>${comment}"
body = body.toString()
