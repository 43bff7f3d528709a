// The mail of contracts whose liability ends soon (DocScheduler.notifyUser): bound to user and contracts (those the
// user created or owns); returns the subject and the body.
def lines = contracts.collect { "${it.description}, liability ends ${it.liabilityEnd?.format('dd.MM.yyyy')}" }
def body = "Hello, ${user.name ?: user.login}!<br>The liability of these contracts ends soon:<br>" + lines.join('<br>')
return [subject: 'Contract liability ends soon', body: body.toString()]
