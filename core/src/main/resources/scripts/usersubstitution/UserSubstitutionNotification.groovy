// The mail of a user substitution (UserSubstitutionNotificationManagerImpl.sendUserNotification): bound to subject
// (the notice, naming the other user), localeParam, userString (the recipient), substitutionStartDate and
// substitutionEndDate; sets the body.
body = "Hello, ${userString}!<br>${subject}.<br>Substitution from ${substitutionStartDate} to ${substitutionEndDate}".toString()
