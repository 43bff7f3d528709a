// The work calendar's exception days of the first start (DocflowDeployer.createWorkCalendarExceptionDays): New Year's
// Day of this year and the next is a day off (a wf$Calendar row of that day without start and end); a day already
// stored is left as it is.
import com.telsaria.cuba.core.Persistence
import com.telsaria.cuba.core.global.AppBeans
import com.telsaria.workflow.core.entity.WorkCalendarEntity

def persistence = AppBeans.get(Persistence.class)
def year = Calendar.getInstance().get(Calendar.YEAR)
def daysOff = [year, year + 1].collect { new GregorianCalendar(it, Calendar.JANUARY, 1).time }

persistence.runInTransaction { em ->
    daysOff.each { day ->
        def stored = em.createQuery('select c from wf$Calendar c where c.day = :day', WorkCalendarEntity.class)
                .setParameter('day', day).getResultList()
        if (stored.isEmpty()) {
            def exception = new WorkCalendarEntity()
            exception.day = day
            exception.comment = 'New Year'
            em.persist(exception)
        }
    }
}
