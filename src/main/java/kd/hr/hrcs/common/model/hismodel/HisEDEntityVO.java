/*
 * Plain mutable bean for one entity in a dependency: its entity value, number and display name,
 * plus the HisEDEntityRelVO for its link. HisEntityDependentVO keeps these in a list.
 */
package kd.hr.hrcs.common.model.hismodel;

/**
 * 实体依赖关系中的实体
 */
public class HisEDEntityVO {
    private String entity;
    private String entityNum;
    private String entityName;
    /**
     * Stays null until setEdEntityRel is called.
     */
    private HisEDEntityRelVO edEntityRel;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public HisEDEntityRelVO getEdEntityRel() {
        return edEntityRel;
    }

    public void setEdEntityRel(HisEDEntityRelVO edEntityRel) {
        this.edEntityRel = edEntityRel;
    }
}
