/*
 * Rebuilds entity-dependency view objects from stored entity rows and relation rows. Entity rows
 * are grouped by dependency bill id and row. Within a group, each entity is linked to the one
 * before it by a matching relation row, which also brings that relation's property conditions.
 * Groups come out in the order of their first entity by seq.
 */
package kd.hr.hrcs.bussiness.service.hismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityConditionVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityRelVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityVO;
import kd.hr.hrcs.common.model.hismodel.HisEntityDependentVO;

/**
 * 实体依赖关系
 */
public class HisEntityDependentService {

    /**
     * Turns saved rows back into groups, one per dependency bill and row, with the entities in
     * seq order; each entity after the first carries its saved relation to the one before.
     */
    public List<HisEntityDependentVO> buildHisEntityDependentVOList(DynamicObject[] entities, DynamicObject[] entityRel) {
        Map<String, HisEntityDependentVO> groups = new LinkedHashMap<>();
        // Sorting a clone leaves the caller's array unchanged; Arrays.sort on objects is stable,
        // so rows with equal seq keep their input order.
        DynamicObject[] sorted = entities.clone();
        Arrays.sort(sorted, Comparator.comparingInt(e -> e.getInt("seq")));
        for (DynamicObject entityRow : sorted) {
            String edId = entityRow.getString("ed.id");
            String row = entityRow.getString("row");
            // The key joins bill id and row with "#", so the same row number under two bills makes
            // two groups; LinkedHashMap keeps groups in order of first appearance.
            HisEntityDependentVO group = groups.computeIfAbsent(edId + "#" + row, key -> {
                HisEntityDependentVO vo = new HisEntityDependentVO();
                vo.setEdId(edId);
                vo.setEdName(entityRow.getString("ed.name"));
                vo.setRow(row);
                vo.setEdEntityList(new ArrayList<>());
                return vo;
            });
            HisEDEntityVO entity = new HisEDEntityVO();
            entity.setEntity(entityRow.getString("entity.id"));
            entity.setEntityNum(entityRow.getString("entity.number"));
            entity.setEntityName(entityRow.getString("entity.name"));
            List<HisEDEntityVO> list = group.getEdEntityList();
            if (!list.isEmpty()) {
                // With seq 1 A, 2 B, 3 C in one group, A gets no relation, B gets the A to B
                // relation and C the B to C one.
                entity.setEdEntityRel(findRel(entityRel, edId, row, list.get(list.size() - 1), entity));
            }
            list.add(entity);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * A relation matches only on the same bill, row, left entity id and right entity id; the first
     * match wins, and no match gives null, leaving the entity without a relation.
     */
    private HisEDEntityRelVO findRel(DynamicObject[] entityRel, String edId, String row, HisEDEntityVO left, HisEDEntityVO right) {
        for (DynamicObject rel : entityRel) {
            if (Objects.equals(rel.getString("ed.id"), edId) && Objects.equals(rel.getString("row"), row)
                    && Objects.equals(rel.getString("leftentity.id"), left.getEntity())
                    && Objects.equals(rel.getString("rightentity.id"), right.getEntity())) {
                HisEDEntityRelVO relVO = new HisEDEntityRelVO();
                relVO.setLeftEntityNum(left.getEntityNum());
                relVO.setRightEntityNum(right.getEntityNum());
                DynamicObjectCollection conditions = rel.getDynamicObjectCollection("entryentity");
                // With no condition rows, the condition list is left unset rather than empty.
                if (!conditions.isEmpty()) {
                    List<HisEDEntityConditionVO> conditionList = new ArrayList<>(conditions.size());
                    for (DynamicObject condition : conditions) {
                        HisEDEntityConditionVO conditionVO = new HisEDEntityConditionVO();
                        conditionVO.setLeftProp(condition.getString("leftprop"));
                        conditionVO.setRightProp(condition.getString("rightprop"));
                        conditionList.add(conditionVO);
                    }
                    relVO.setConditionList(conditionList);
                }
                return relVO;
            }
        }
        return null;
    }
}
