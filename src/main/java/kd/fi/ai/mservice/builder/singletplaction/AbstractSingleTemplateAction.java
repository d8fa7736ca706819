/*
 * Base for steps run per template and book. Do stores the build context, template context and
 * result in fields, then calls DoAction, which subclasses override. Unlike the task and bill bases
 * it has no skip check, and its info logs carry the template id without any gate.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTemplateResult;
import kd.fi.ai.mservice.builder.context.SingleTemplateContext;

/**
 * 单模板单账簿的处理步骤
 */
public abstract class AbstractSingleTemplateAction {
    private static final Log log = LogFactory.getLog(AbstractSingleTemplateAction.class);

    protected IBuildVchContext context;
    protected SingleTemplateContext templateContext;
    protected SingleTemplateResult templateResult;

    public void Do(IBuildVchContext context, SingleTemplateContext templateContext, SingleTemplateResult templateResult) {
        this.context = context;
        this.templateContext = templateContext;
        this.templateResult = templateResult;
        DoAction();
    }

    protected void DoAction() {
    }

    protected void WriteInfoLog(String message) {
        log.info("--DAP--" + templateContext.getVchTemplate().getId() + ":" + message);
    }
}
