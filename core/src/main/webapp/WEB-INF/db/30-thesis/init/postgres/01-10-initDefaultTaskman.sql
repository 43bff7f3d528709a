-- Default data of task management (run by the deployer once; each statement ends with a caret): the task roles the code
-- checks (task_initiator, task_executor, task_controller, task_observer), given to the users of the role
-- Administrators, and task_creator (Create in the task and pattern browsers, the resolution form), given to nobody; the task process's roles (deployed before this script) linked to them, the security role a role's
-- user must hold (Task.INITIATOR_SEC_ROLE, ...: the card roles' user lists, the portal's /task); the task type "Task",
-- the type of new tasks (the web client's taskTypeDefault), which requires their names.

insert into SEC_ROLE (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, NAME, LOC_NAME, DEFAULT_ROLE)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, r.NAME, r.NAME, false
from (values ('task_initiator'), ('task_executor'), ('task_controller'), ('task_observer'), ('task_creator')) as r(NAME)
where not exists (select 1 from SEC_ROLE s where s.NAME = r.NAME and s.DELETE_TS is null)^

insert into SEC_USER_ROLE (ID, CREATE_TS, CREATED_BY, VERSION, USER_ID, ROLE_ID)
select gen_random_uuid(), current_timestamp, 'admin', 1, a.USER_ID, r.ID
from SEC_USER_ROLE a
join SEC_ROLE adm on adm.ID = a.ROLE_ID and adm.NAME = 'Administrators' and adm.DELETE_TS is null
join SEC_ROLE r on r.NAME in ('task_initiator', 'task_executor', 'task_controller', 'task_observer') and r.DELETE_TS is null
where a.DELETE_TS is null
  and not exists (select 1 from SEC_USER_ROLE ur where ur.USER_ID = a.USER_ID and ur.ROLE_ID = r.ID and ur.DELETE_TS is null)^

update WF_PROC_ROLE pr set ROLE_ID = (select r.ID from SEC_ROLE r where r.DELETE_TS is null and r.NAME =
    case pr.CODE when '10-Initiator' then 'task_initiator' when '20-Executor' then 'task_executor'
                 when '30-Controller' then 'task_controller' else 'task_observer' end)
where pr.ROLE_ID is null and pr.CODE in ('10-Initiator', '20-Executor', '30-Controller', '90-Observer')
  and pr.PROC_ID in (select ID from WF_PROC where JBPM_PROCESS_KEY = 'TaskManagement')^

insert into SYS_CATEGORY (ID, DISCRIMINATOR, CREATE_TS, CREATED_BY, VERSION, NAME, ENTITY_TYPE, IS_DEFAULT)
select '8d958a4c-a928-4781-bbfa-de802c5c5418'::uuid, 2, current_timestamp, 'admin', 1, 'Task', 'tm$Task', true
where not exists (select 1 from SYS_CATEGORY c where c.ID = '8d958a4c-a928-4781-bbfa-de802c5c5418'::uuid)^

insert into TM_TASK_TYPE (CATEGORY_ID, CODE, CATEGORY_ATTRS_PLACE, FIELDS_XML)
select '8d958a4c-a928-4781-bbfa-de802c5c5418'::uuid, 'Task', 1,
       '<fields><field name="taskName" visible="true" required="true"/></fields>'
where not exists (select 1 from TM_TASK_TYPE t where t.CATEGORY_ID = '8d958a4c-a928-4781-bbfa-de802c5c5418'::uuid)^

-- the task schedules' action type "Start task" (a schedule's action that makes and starts a task from its pattern,
-- StartTaskScheduleActionProcessor; the schedule editor offers the types of this table)
insert into TM_SCHEDULE_ACTION_TYPE (ID, CREATE_TS, CREATED_BY, VERSION, NAME, SCREEN_ID, ENTITY_NAME, PROCESSOR_CLASS_NAME)
select '5c1d3f0e-6f4b-4c2a-9a61-2b8f0d7e4a11'::uuid, current_timestamp, 'admin', 1, 'Start task',
       'tm$StartTaskScheduleAction.edit', 'tm$StartTaskScheduleAction',
       'com.telsaria.thesis.core.schedule.ext.StartTaskScheduleActionProcessor'
where not exists (select 1 from TM_SCHEDULE_ACTION_TYPE t where t.ENTITY_NAME = 'tm$StartTaskScheduleAction')^

-- the task's card type (tm$Task, its discriminator 20): the Subcard dialog of a task's or a document's editor offers
-- the card types of this table (DocTypeSelectTools); the documents browser's Create leaves it out (DocTypeSelectConfig)
-- and the document kind editor's types are the documents' (DocTypesDataSource)
insert into TS_CARD_TYPE (ID, CREATE_TS, CREATED_BY, NAME, DISCRIMINATOR)
select 'fb68571a-5d95-4102-93d4-be09efa59166'::uuid, current_timestamp, 'admin', 'tm$Task', 20
where not exists (select 1 from TS_CARD_TYPE c where c.NAME = 'tm$Task')^
