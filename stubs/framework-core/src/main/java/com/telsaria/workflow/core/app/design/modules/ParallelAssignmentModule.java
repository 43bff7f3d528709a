/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design.modules;

import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import org.dom4j.Element;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An assignment module that gives an assignment to every holder of the role at once. Its options
 * "successTransition", "finishBySingleUser" and "statusesToFinish" (the outcomes, keys of an object, whose value
 * is not false) become the activity's properties.
 */
public class ParallelAssignmentModule extends AssignmentModule {

    @Override
    public void init(Context context) throws DesignCompilationException {
        super.init(context);
        activityClassName = "com.telsaria.workflow.core.activity.ParallelAssigner";
    }

    @Override
    public Element writeJpdlXml(Element parentEl) throws DesignCompilationException {
        Element el = super.writeJpdlXml(parentEl);
        if (jsOptions != null) {
            String success = jsOptions.optString("successTransition", null);
            if (success != null && !success.isEmpty())
                writeJpdlStringPropertyEl(el, "successTransition", WfUtils.encodeKey(success));
            if (jsOptions.has("finishBySingleUser"))
                writeJpdlBooleanPropertyEl(el, "finishBySingleUser", jsOptions.optBoolean("finishBySingleUser"));
            JSONObject statuses = jsOptions.optJSONObject("statusesToFinish");
            if (statuses != null) {
                List<String> outcomes = new ArrayList<>();
                for (Iterator<String> it = statuses.keys(); it.hasNext(); ) {
                    String outcome = it.next();
                    if (!Boolean.FALSE.equals(statuses.opt(outcome)))
                        outcomes.add(WfUtils.encodeKey(outcome));
                }
                if (!outcomes.isEmpty())
                    writeJpdlStringPropertyEl(el, "statusesToFinish", String.join(",", outcomes));
            }
        }
        return el;
    }
}
