// The reminder of a task (TaskScheduler.notifyByReminders, the task process's pack path): bound to card (the task)
// and user; sets subject (also the notice's text) and body.
def name = "${card.num ? '[' + card.num + '] ' : ''}${card.taskName ?: ''}"
subject = "Reminder: task ${name}".toString()
body = ("Hello, ${user.name ?: user.login}!<br>This is a reminder of the task ${name}" +
        (card.finishDateTimePlan ? ", due ${card.finishDateTimePlan.format('dd.MM.yyyy HH:mm')}." : '.')).toString()
