/*
 * Carries the seal values passed to a CorporateSealCUD implementation; each operation reads only
 * the fields it needs, as FddCorporateSealCUD shows.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

/**
 * 印章信息
 */
public class SealInfo {
    private String openCorpId;
    private String sealName;
    private String picFileUrl;
    private String sealType;
    /**
     * A primitive, so it reads 0 when never set.
     */
    private long relDataId;
    /**
     * Boxed, so it stays null until set; the modify, delete and status calls of
     * FddCorporateSealCUD pass it on.
     */
    private Long sealId;
    private String sealStatus;

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public String getPicFileUrl() {
        return picFileUrl;
    }

    public void setPicFileUrl(String picFileUrl) {
        this.picFileUrl = picFileUrl;
    }

    public String getSealType() {
        return sealType;
    }

    public void setSealType(String sealType) {
        this.sealType = sealType;
    }

    public long getRelDataId() {
        return relDataId;
    }

    public void setRelDataId(long relDataId) {
        this.relDataId = relDataId;
    }

    public Long getSealId() {
        return sealId;
    }

    public void setSealId(Long sealId) {
        this.sealId = sealId;
    }

    public String getSealStatus() {
        return sealStatus;
    }

    public void setSealStatus(String sealStatus) {
        this.sealStatus = sealStatus;
    }
}
