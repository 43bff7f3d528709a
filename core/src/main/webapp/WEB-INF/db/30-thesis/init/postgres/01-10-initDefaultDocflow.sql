-- Default data of the document workflow (run by DocflowDeployer.initDefault at the first start, after the document
-- processes are deployed; each statement ends with a caret): the document types, their default kinds with their
-- processes, the default attachment type, the document processes' card types and the roles of their parallel states.

-- the document types (ThesisConstants.DOC_TYPE_*_ID, each with its entity's discriminator) that document kinds are
-- made for; the account and package document types come with the legal-doc integration (LegalDocInitializer)
insert into TS_CARD_TYPE (ID, CREATE_TS, CREATED_BY, NAME, DISCRIMINATOR)
select t.ID, current_timestamp, 'admin', t.NAME, t.DISCRIMINATOR
from (values ('1665ef30-2b44-11df-b1c6-bf8783a93da6'::uuid, 'df$SimpleDoc', 110),
             ('ae67f5f6-35aa-11df-a04a-3345dd531def'::uuid, 'df$Contract', 120),
             ('5aa5ef34-af44-11df-b1c6-af3783a11da6'::uuid, 'df$MeetingDoc', 130)) as t (ID, NAME, DISCRIMINATOR)
where not exists (select 1 from TS_CARD_TYPE c where c.ID = t.ID)^

-- documents: a document kind of each of these types, the type's default kind (the document creator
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

-- the document processes (deployed by initDefault before this script): the card types whose editors offer them
-- (",<entity>,", the processes frame's query), the roles of their parallel states that several users hold, and the
-- default kinds' processes, those of the kind's type
update WF_PROC set CARD_TYPES = ',df$SimpleDoc,df$Contract,df$MeetingDoc,'
where CODE = 'Endorsement' and CARD_TYPES is null^

update WF_PROC set CARD_TYPES = ',df$MeetingDoc,'
where CODE in ('ProtocolEndorsement', 'AgendaEndorsement') and CARD_TYPES is null^

update WF_PROC set CARD_TYPES = ',df$SimpleDoc,df$Contract,'
where CODE in ('Resolution', 'Registration', 'Acquaintance', 'DocumentPreparation') and CARD_TYPES is null^

update WF_PROC_ROLE set MULTI_USER = true
where PROC_ID in (select ID from WF_PROC where CODE in ('Endorsement', 'ProtocolEndorsement', 'AgendaEndorsement',
                                                       'Acquaintance', 'DocumentPreparation'))
  and CODE in ('Endorsement', 'Acquaintance', 'Editor')^

-- the processes' initiators get the notices of the states in which they have no assignment (notify without
-- assignment, ThesisNotificationMatrix): the Initiator's rows Approved, NotApproved, Completed, Registered of the
-- processes' notification.xlsx
update WF_PROC_ROLE set NOTIFY_WITHOUT_ASSIGNMENT = true
where PROC_ID in (select ID from WF_PROC where CODE in ('Endorsement', 'ProtocolEndorsement', 'AgendaEndorsement',
                                                       'Resolution', 'Registration', 'Acquaintance', 'DocumentPreparation'))
  and CODE = 'Initiator'^

insert into DF_DOC_KIND_WF_PROC (CATEGORY_ID, PROC_ID)
select k.CATEGORY_ID, p.ID
from DF_DOC_KIND k
join TS_CARD_TYPE t on t.ID = k.DOC_TYPE_ID
join WF_PROC p on p.CARD_TYPES like '%,' || t.NAME || ',%' and p.DELETE_TS is null
where t.DOC_KIND_ID = k.CATEGORY_ID
  and not exists (select 1 from DF_DOC_KIND_WF_PROC x where x.CATEGORY_ID = k.CATEGORY_ID and x.PROC_ID = p.ID)^

-- the security roles the document screens check (none given to anybody): doc_initiator adds and starts a document's
-- processes, doc_secretary registers documents, meetingdoc_creator starts a meeting's processes, doc_endorsement and
-- doc_approver are the meeting's participants and chairman; the other roles the code checks by name: doc_publisher,
-- Archivist (accepts office files into the archive), ReferenceEditor, DepartmentChief, SubdivisionChief, AppIntegrationRole
insert into SEC_ROLE (ID, TYPE, CREATE_TS, CREATED_BY, VERSION, NAME, LOC_NAME, DEFAULT_ROLE)
select gen_random_uuid(), 10, current_timestamp, 'admin', 1, r.NAME, r.NAME, false
from (values ('doc_initiator'), ('doc_endorsement'), ('doc_approver'), ('doc_secretary'), ('meetingdoc_creator'),
             ('doc_publisher'), ('Archivist'), ('ReferenceEditor'), ('DepartmentChief'), ('SubdivisionChief'),
             ('AppIntegrationRole')) as r(NAME)
where not exists (select 1 from SEC_ROLE s where s.NAME = r.NAME and s.DELETE_TS is null)^
