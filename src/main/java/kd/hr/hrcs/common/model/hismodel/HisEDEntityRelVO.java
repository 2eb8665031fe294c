/*
 * Plain mutable bean for one link between two adjacent entities of a dependency. It holds each
 * side's number and name, the row, id and name of the dependency it belongs to, and its conditions
 * as HisEDEntityConditionVO. HisEDEntityVO holds one of these per entity. No accessor copies or
 * checks, so conditionList is shared by reference.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.util.List;

/**
 * 相邻两个实体的依赖关系
 */
public class HisEDEntityRelVO {
    private String leftEntityNum;
    private String rightEntityNum;
    private String leftEntityName;
    private String rightEntityName;
    private String row;
    /**
     * edId and edName repeat the dependency's identity on each link, like the same fields of
     * HisEntityDependentVO.
     */
    private String edId;
    private String edName;
    /**
     * Null until setConditionList is called, so code that iterates it must handle a null list.
     */
    private List<HisEDEntityConditionVO> conditionList;

    public String getLeftEntityNum() {
        return leftEntityNum;
    }

    public void setLeftEntityNum(String leftEntityNum) {
        this.leftEntityNum = leftEntityNum;
    }

    public String getRightEntityNum() {
        return rightEntityNum;
    }

    public void setRightEntityNum(String rightEntityNum) {
        this.rightEntityNum = rightEntityNum;
    }

    public String getLeftEntityName() {
        return leftEntityName;
    }

    public void setLeftEntityName(String leftEntityName) {
        this.leftEntityName = leftEntityName;
    }

    public String getRightEntityName() {
        return rightEntityName;
    }

    public void setRightEntityName(String rightEntityName) {
        this.rightEntityName = rightEntityName;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getEdId() {
        return edId;
    }

    public void setEdId(String edId) {
        this.edId = edId;
    }

    public String getEdName() {
        return edName;
    }

    public void setEdName(String edName) {
        this.edName = edName;
    }

    public List<HisEDEntityConditionVO> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<HisEDEntityConditionVO> conditionList) {
        this.conditionList = conditionList;
    }
}
