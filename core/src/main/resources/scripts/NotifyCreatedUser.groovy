// The welcome email of a new user (OrgStructureWorkerBean.sendWelcomeEmail): bound to user, temporaryPassword and
// useActiveDirectory; returns the subject and the body.
def password = useActiveDirectory ? 'your domain password' : temporaryPassword
def body = "Hello, ${user.name ?: user.login}!<br>Your account in Thesis has been created.<br>" +
        "Login: ${user.login}<br>Password: ${password}"
return [subject: 'Your account in Thesis', body: body.toString()]
