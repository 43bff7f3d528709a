package com.telsaria.thesis.core.app.workflow;

import com.telsaria.workflow.core.app.WfMailWorkerBean;

/**
 * The project's workflow mail worker, in place of the framework's bean {@code workflow_WfMailWorker}: mails go
 * to the user's own address only (unlike {@code ThesisMailWorker}, which also mails the user's substitutes).
 */
public class ThesisWfMailWorker extends WfMailWorkerBean {
}
