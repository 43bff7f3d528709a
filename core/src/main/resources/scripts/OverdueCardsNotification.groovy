// The daily mail of a user's overdue cards (OverdueCardsSchedulerBean.sendNotification): bound to user,
// cardCollectors (the user's overdue cards, a collector per card type) and finishDatePlanMap (each card's due date
// by its id); returns the subject and the body.
def lines = []
cardCollectors.each { collector ->
    collector.overdueCards.each { card ->
        def due = finishDatePlanMap[card.id]
        lines << "${card.description}${due ? ', due ' + due.format('dd.MM.yyyy HH:mm') : ''}"
    }
}
def body = "Hello, ${user.name ?: user.login}!<br>Your overdue cards:<br>" + lines.join('<br>')
return [subject: 'Overdue cards', body: body.toString()]
