// The notice to a task's previous executor when its initiator (or the department chief) hands it to another
// (TaskmanServiceBean.reassignTaskByInitiator, the task process's pack path): bound to card (the task), user (the
// previous executor), newUser and reassignComment; sets subject and body.
def name = "${card.num ? '[' + card.num + '] ' : ''}${card.taskName ?: ''}"
subject = "Task ${name} reassigned".toString()
body = ("Hello, ${user.name ?: user.login}!<br>The task ${name} has been handed to ${newUser.name ?: newUser.login}" +
        (reassignComment ? ": ${reassignComment}" : '.')).toString()
