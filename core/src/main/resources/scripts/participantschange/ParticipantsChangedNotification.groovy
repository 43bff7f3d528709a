// The mail of a card whose participants changed (ReassignmentNotificationTools.sendParticipantsChangedNotification):
// bound to card and user (the recipient); sets the subject and the body.
subject = "The participants of ${card.description} have changed".toString()
body = "Hello, ${user.name ?: user.login}!<br>The participants of the card ${card.description} have changed.".toString()
