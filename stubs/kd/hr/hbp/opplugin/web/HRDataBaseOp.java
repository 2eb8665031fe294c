// Stand-in for the host platform's HR base layer: the base operation plug-in; its base events add nothing here.
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
