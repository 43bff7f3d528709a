// The mail of an office file handed out and not yet returned (OfficeFileTransferLogScheduler.executeNotification):
// bound to transferLog; returns the subject and the body.
def file = transferLog.officeFile.instanceName
def body = "The office file ${file} handed to ${transferLog.receiver?.instanceName} on " +
        "${transferLog.transferDate?.format('dd.MM.yyyy')} is due back on ${transferLog.dueDate?.format('dd.MM.yyyy')}"
return [subject: "Office file ${file} is due back".toString(), body: body.toString()]
