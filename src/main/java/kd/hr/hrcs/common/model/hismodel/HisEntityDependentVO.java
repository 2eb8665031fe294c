/*
 * Plain mutable bean for one entity dependency: its row, its id and name, and the list of
 * HisEDEntityVO entities in it, each of which may carry a link.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.util.List;

/**
 * 实体依赖关系：一组依赖实体
 */
public class HisEntityDependentVO {
    private String row;
    private String edId;
    private String edName;
    /**
     * The list is returned and stored by reference, so changes made through the getter reach this
     * object.
     */
    private List<HisEDEntityVO> edEntityList;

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

    public List<HisEDEntityVO> getEdEntityList() {
        return edEntityList;
    }

    public void setEdEntityList(List<HisEDEntityVO> edEntityList) {
        this.edEntityList = edEntityList;
    }
}
