/*
 * Plain mutable bean that pairs one property of the left entity with one of the right, forming a
 * single condition of a dependency link.
 */
package kd.hr.hrcs.common.model.hismodel;

/**
 * 依赖条件：左右实体的属性
 */
public class HisEDEntityConditionVO {
    private String leftProp;
    private String rightProp;

    public String getLeftProp() {
        return leftProp;
    }

    public void setLeftProp(String leftProp) {
        this.leftProp = leftProp;
    }

    public String getRightProp() {
        return rightProp;
    }

    public void setRightProp(String rightProp) {
        this.rightProp = rightProp;
    }
}
