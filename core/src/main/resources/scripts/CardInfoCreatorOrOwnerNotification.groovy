// The notice of a contract whose liability ends soon (DocScheduler.notifyByCardInfo): bound to user and card (the
// contract); returns the subject (the notice's text) and the body.
def subject = "The liability of ${card.description} ends ${card.liabilityEnd?.format('dd.MM.yyyy')}"
return [subject: subject.toString(), body: subject.toString()]
