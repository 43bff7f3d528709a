// The mail to the service desk's error address when a task made of a received mail does not start
// (ServiceDeskController.notifyByEmail): bound to lang, organization, date, stackTrace, taskDescription and link;
// returns the subject and the body (HTML: the task's description and the trace are escaped in it).
import static org.apache.commons.lang.StringEscapeUtils.escapeHtml

def body = "The task ${escapeHtml(taskDescription)} made on ${date} did not start: ${link}<br><pre>${escapeHtml(stackTrace)}</pre>"
return [subject: "Service desk: the task ${taskDescription} did not start".toString(), body: body.toString()]
