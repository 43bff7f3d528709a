// The mail to the service desk's error address when a received mail gives no task (ServiceDeskController
// .notifyByEmail): bound to lang, organization, serviceEmail, emailSubject, emailSender, date and stackTrace; returns
// the subject and the body (HTML: the mail's texts and the trace are escaped in it).
import static org.apache.commons.lang.StringEscapeUtils.escapeHtml

def body = "The mail \"${escapeHtml(emailSubject)}\" from ${escapeHtml(emailSender)} to ${serviceEmail} received on ${date} did not " +
        "become a task:<br><pre>${escapeHtml(stackTrace)}</pre>"
return [subject: "Service desk: no task made of \"${emailSubject}\"".toString(), body: body.toString()]
