// The mail to the service desk's error address when a received mail gives no task (ServiceDeskController
// .notifyByEmail): bound to lang, organization, serviceEmail, emailSubject, emailSender, date and stackTrace; returns
// the subject and the body.
def body = "The mail \"${emailSubject}\" from ${emailSender} to ${serviceEmail} received on ${date} did not " +
        "become a task:<br><pre>${stackTrace}</pre>"
return [subject: "Service desk: no task made of \"${emailSubject}\"".toString(), body: body.toString()]
