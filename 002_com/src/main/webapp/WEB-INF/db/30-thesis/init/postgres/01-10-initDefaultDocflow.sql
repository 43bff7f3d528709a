-- Default data of the document workflow (run by the deployer once; each statement ends with a caret):
-- the group "Company", the role "Administrators", the user admin (password admin, stored as its MD5 hash, the
-- hash of users without an encryption method) and the portal's user anonymous (no password can match).

insert into SEC_GROUP (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, NAME)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'Company'
where not exists (select 1 from SEC_GROUP where NAME = 'Company' and DELETE_TS is null)^

insert into SEC_ROLE (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, NAME, LOC_NAME, DEFAULT_ROLE)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'Administrators', 'Administrators', false
where not exists (select 1 from SEC_ROLE where NAME = 'Administrators' and DELETE_TS is null)^

insert into SEC_USER (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, LOGIN, LOGIN_LOWER_CASE, PASSWORD, NAME, GROUP_ID, ACTIVE)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'admin', 'admin', md5('admin'), 'Administrator',
       (select ID from SEC_GROUP where NAME = 'Company' and DELETE_TS is null), true
where not exists (select 1 from SEC_USER where LOGIN_LOWER_CASE = 'admin' and DELETE_TS is null)^

insert into SEC_USER (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, LOGIN, LOGIN_LOWER_CASE, PASSWORD, NAME, GROUP_ID, ACTIVE)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'anonymous', 'anonymous', md5(gen_random_uuid()::text), 'Anonymous',
       (select ID from SEC_GROUP where NAME = 'Company' and DELETE_TS is null), true
where not exists (select 1 from SEC_USER where LOGIN_LOWER_CASE = 'anonymous' and DELETE_TS is null)^

-- the user "system", under which the portal looks up the session a desktop-assistant request names (trusted client only)
insert into SEC_USER (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, LOGIN, LOGIN_LOWER_CASE, PASSWORD, NAME, GROUP_ID, ACTIVE)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, 'system', 'system', md5(gen_random_uuid()::text), 'System',
       (select ID from SEC_GROUP where NAME = 'Company' and DELETE_TS is null), true
where not exists (select 1 from SEC_USER where LOGIN_LOWER_CASE = 'system' and DELETE_TS is null)^

-- admin takes the role Administrators and the task roles (made by the task management script)
insert into SEC_USER_ROLE (ID, CREATE_TS, CREATED_BY, VERSION, USER_ID, ROLE_ID)
select gen_random_uuid(), current_timestamp, 'admin', 1, u.ID, r.ID
from SEC_USER u, SEC_ROLE r
where u.LOGIN_LOWER_CASE = 'admin' and u.DELETE_TS is null
  and r.NAME in ('Administrators', 'task_initiator', 'task_executor', 'task_controller', 'task_observer') and r.DELETE_TS is null
  and not exists (select 1 from SEC_USER_ROLE ur where ur.USER_ID = u.ID and ur.ROLE_ID = r.ID and ur.DELETE_TS is null)^

-- the document types (ThesisConstants.DOC_TYPE_*_ID, each with its entity's discriminator) that document kinds are
-- made for; the account and package document types come with the legal-doc integration (LegalDocInitializer)
insert into TS_CARD_TYPE (ID, CREATE_TS, CREATED_BY, NAME, DISCRIMINATOR)
select t.ID, current_timestamp, 'admin', t.NAME, t.DISCRIMINATOR
from (values ('1665ef30-2b44-11df-b1c6-bf8783a93da6'::uuid, 'df$SimpleDoc', 110),
             ('ae67f5f6-35aa-11df-a04a-3345dd531def'::uuid, 'df$Contract', 120),
             ('5aa5ef34-af44-11df-b1c6-af3783a11da6'::uuid, 'df$MeetingDoc', 130)) as t (ID, NAME, DISCRIMINATOR)
where not exists (select 1 from TS_CARD_TYPE c where c.ID = t.ID)^

-- documents (issue 19, docs): a document kind of each of these types, the type's default kind (the document creator
-- of the main window's New document/contract/meeting offers it); a simple document's subject is required
insert into SYS_CATEGORY (ID, DISCRIMINATOR, CREATE_TS, CREATED_BY, VERSION, NAME, ENTITY_TYPE, IS_DEFAULT)
select gen_random_uuid(), 1, current_timestamp, 'admin', 1, k.NAME, t.NAME, true
from (values ('df$SimpleDoc', 'Document'), ('df$Contract', 'Contract'), ('df$MeetingDoc', 'Meeting')) as k(TYPE, NAME)
join TS_CARD_TYPE t on t.NAME = k.TYPE
where t.DOC_KIND_ID is null^

insert into DF_DOC_KIND (CATEGORY_ID, DOC_TYPE_ID, CODE, CREATE_ONLY_BY_TEMPLATE, USE_ALL_PROCS, PORTAL_PUBLISH_ALLOWED,
                         DISABLE_ADD_PROCESS_ACTORS, AVAILABLE_TO_CREATE_ON_MOB_CL, FIELDS_XML)
select c.ID, t.ID, t.NAME, false, false, false, false, false,
       case when t.NAME = 'df$SimpleDoc' then '<fields><field name="theme" required="true"/></fields>' end
from SYS_CATEGORY c join TS_CARD_TYPE t on t.NAME = c.ENTITY_TYPE
where c.DISCRIMINATOR = 1 and t.DOC_KIND_ID is null
  and not exists (select 1 from DF_DOC_KIND k where k.CATEGORY_ID = c.ID)^

update TS_CARD_TYPE t set DOC_KIND_ID = (select k.CATEGORY_ID from DF_DOC_KIND k where k.DOC_TYPE_ID = t.ID limit 1)
where t.DOC_KIND_ID is null and t.NAME in ('df$SimpleDoc', 'df$Contract', 'df$MeetingDoc')^

-- the default attachment type (isDefault), which a card made from an e-mail of the desktop assistant gives its files
-- (CreateCardFromEmailController)
insert into WF_ATTACHMENTTYPE (ID, CREATE_TS, CREATED_BY, VERSION, NAME, CODE, IS_DEFAULT, IS_SYSTEM)
select gen_random_uuid(), current_timestamp, 'admin', 1, 'Attachment', 'AttachmentType.attachment', true, false
where not exists (select 1 from WF_ATTACHMENTTYPE where IS_DEFAULT = true and DELETE_TS is null)^
