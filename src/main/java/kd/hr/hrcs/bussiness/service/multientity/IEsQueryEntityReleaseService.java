/*
 * Declares the check for a running full ES sync of a query entity.
 */
package kd.hr.hrcs.bussiness.service.multientity;

/**
 * 查询对象的 ES 发布
 */
public interface IEsQueryEntityReleaseService {
    boolean isFullSync(String queryEntityNumber, String mainEntityNumber);
}
