/*
 * Validates the save of entity-dependency groups, each an ordered chain of entities in which every
 * entity depends on the one before it. The submitted groups arrive as JSON in the "saveData"
 * operation option. Validation first rejects an empty configuration. It then checks for dependency
 * cycles within a group, between submitted groups, and between submitted groups and the groups
 * stored under other dependency records. Last, it checks that an entity pair carries the same join
 * conditions everywhere it appears. Cycle checks run on JSON deep copies that handleRel rewrites
 * into chain relations, and isRing/hasRing test them by peeling off entities that have no
 * remaining dependencies; every error is attached to the first data entity.
 */
package kd.hr.hrcs.opplugin.web.hismodel.validate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.hismodel.HisEntityDependentService;
import kd.hr.hrcs.bussiness.servicehelper.hismodel.HisEntityDependentServiceHelper;
import kd.hr.hrcs.common.constants.hismodel.HisEntityDependentConstants;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityConditionVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityRelVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityVO;
import kd.hr.hrcs.common.model.hismodel.HisEntityDependentVO;

/**
 * @desc: 实体依赖关系-校验器
 */
@ExcludeFromJacocoGeneratedReport
public class HisEntityDependentValidator extends AbstractValidator implements HisEntityDependentConstants {
    /**
     * Only the "save" operate key is checked; any other operation passes with no messages.
     */
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey)) {
            validateSave();
        }
    }

    private void validateSave() {
        String saveData = this.getOption().getVariableValue("saveData");
        // isEmpty is set when the option is empty, when it parses to no groups, when any group has
        // no entities, or when any entity has an empty entity value.
        boolean isEmpty = false;
        List<HisEntityDependentVO> hisEntityDependentVOList = null;
        if (HRStringUtils.isEmpty(saveData)) {
            isEmpty = true;
        } else {
            hisEntityDependentVOList = JSON.parseArray(saveData, HisEntityDependentVO.class);
            if (CollectionUtils.isEmpty(hisEntityDependentVOList)) {
                isEmpty = true;
            } else {
                // The label lets the first blank entity leave both loops at once.
                out: for (HisEntityDependentVO hisEntityDependentVO : hisEntityDependentVOList) {
                    if (CollectionUtils.isEmpty(hisEntityDependentVO.getEdEntityList())) {
                        isEmpty = true;
                        break;
                    }
                    for (HisEDEntityVO hisEDEntityVO : hisEntityDependentVO.getEdEntityList()) {
                        if (HRStringUtils.isEmpty(hisEDEntityVO.getEntity())) {
                            isEmpty = true;
                            break out;
                        }
                    }
                }
            }
        }

        // One generic message is raised and the other checks are skipped, because they call size()
        // on every group's entity list.
        if (isEmpty) {
            this.addErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("请配置实体依赖关系。",
                    "HisEntityDependentValidator_0", "hrmp-hrcs-opplugin", new Object[0]));
            return;
        }

        // Order matters: validateRing removes groups that form a cycle on their own from this same
        // list, so validateDifferent compares conditions only for the groups that remain.
        validateRing(hisEntityDependentVOList);
        validateDifferent(hisEntityDependentVOList);
    }

    private void validateDifferent(List<HisEntityDependentVO> hisEntityDependentVOList) {
        // An id of 0 means the record is not saved yet, so its groups get a null edId; otherwise
        // the id is used as a string, which lets relations from this record be told apart from
        // stored ones.
        long edId = this.getDataEntities()[0].getDataEntity().getLong("id");
        String currentEdId = edId == 0 ? null : String.valueOf(edId);
        hisEntityDependentVOList.forEach(ed -> ed.setEdId(currentEdId));

        // Stored groups of other records and the submitted groups are pooled, so one entity pair
        // is compared across records.
        List<HisEntityDependentVO> otherHisEntityDependentVOList = getOtherEdVOList();
        otherHisEntityDependentVOList.addAll(hisEntityDependentVOList);

        Map<String, List<HisEDEntityRelVO>> relMap = Maps.newHashMapWithExpectedSize(otherHisEntityDependentVOList.size());
        for (HisEntityDependentVO hisEntityDependentVO : otherHisEntityDependentVOList) {
            String row = "R" + hisEntityDependentVO.getRow();
            String edName = hisEntityDependentVO.getEdName();
            String edIdStr = hisEntityDependentVO.getEdId();
            List<HisEDEntityVO> edEntityList = hisEntityDependentVO.getEdEntityList();
            // Each adjacent pair becomes one relation; a group in row 3 with entities A, B, C
            // yields keys "A#B" and "B#C" (by entityNum), both stamped with row "R3". The relation
            // comes from the right entity, which carries the join conditions; if that relation is
            // missing, a new one is created with no conditions.
            for (int i = 0; i < edEntityList.size() - 1; i++) {
                HisEDEntityVO leftEntity = edEntityList.get(i);
                HisEDEntityVO rightEntity = edEntityList.get(i + 1);
                HisEDEntityRelVO edEntityRel = rightEntity.getEdEntityRel();
                if (edEntityRel == null) {
                    edEntityRel = new HisEDEntityRelVO();
                    edEntityRel.setLeftEntityNum(leftEntity.getEntityNum());
                    edEntityRel.setRightEntityNum(rightEntity.getEntityNum());
                }
                edEntityRel.setRow(row);
                edEntityRel.setEdId(edIdStr);
                edEntityRel.setEdName(edName);
                edEntityRel.setLeftEntityName(leftEntity.getEntityName());
                edEntityRel.setRightEntityName(rightEntity.getEntityName());
                String key = leftEntity.getEntityNum() + "#" + rightEntity.getEntityNum();
                // For a key seen for the first time, getOrDefault returns a new list, so the put
                // is what registers it.
                List<HisEDEntityRelVO> relList = relMap.getOrDefault(key, Lists.newArrayListWithExpectedSize(edEntityList.size()));
                relList.add(edEntityRel);
                relMap.put(key, relList);
            }
        }

        validateDifferent(relMap);
    }

    /**
     * Every pair of relations under the same entity-pair key is compared. Pairs from the same
     * record are reported one by one, and the rest are gathered into one message per key.
     */
    private void validateDifferent(Map<String, List<HisEDEntityRelVO>> relMap) {
        long edId = this.getDataEntities()[0].getDataEntity().getLong("id");
        String currentEdId = edId == 0 ? null : String.valueOf(edId);
        for (Map.Entry<String, List<HisEDEntityRelVO>> entry : relMap.entrySet()) {
            List<HisEDEntityRelVO> value = entry.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            String edName = null;
            for (int i = 0; i < value.size(); i++) {
                HisEDEntityRelVO leftRel = value.get(i);
                for (int j = i + 1; j < value.size(); j++) {
                    HisEDEntityRelVO rightRel = value.get(j);
                    // Two relations count as different when exactly one of them has conditions, or
                    // when some leftProp/rightProp pair of the right relation is absent from the
                    // left relation; two relations with no conditions are equal. Example: left
                    // {a→x, a→y} against right {a→y} is equal, while right {b→x} differs because b
                    // is absent.
                    boolean isDifferent = false;
                    if ((leftRel.getConditionList() == null && rightRel.getConditionList() != null)
                            || (leftRel.getConditionList() != null && rightRel.getConditionList() == null)) {
                        isDifferent = true;
                    } else if (leftRel.getConditionList() != null && rightRel.getConditionList() != null) {
                        // This indexes the left relation's conditions as leftProp mapped to its
                        // set of rightProps.
                        Map<String, Set<String>> conditionMap = Maps.newHashMapWithExpectedSize(leftRel.getConditionList().size());
                        for (HisEDEntityConditionVO hisEDEntityConditionVO : leftRel.getConditionList()) {
                            Set<String> rightPropSet = conditionMap.getOrDefault(hisEDEntityConditionVO.getLeftProp(),
                                    Sets.newHashSetWithExpectedSize(rightRel.getConditionList().size()));
                            rightPropSet.add(hisEDEntityConditionVO.getRightProp());
                            conditionMap.put(hisEDEntityConditionVO.getLeftProp(), rightPropSet);
                        }
                        rel:
                        for (HisEDEntityConditionVO hisEDEntityConditionVO : rightRel.getConditionList()) {
                            Set<String> rightPropSet = conditionMap.get(hisEDEntityConditionVO.getLeftProp());
                            // add returns true only when the rightProp was not in the left set;
                            // the change to the set has no effect because the loop breaks right
                            // away.
                            if (rightPropSet == null || rightPropSet.add(hisEDEntityConditionVO.getRightProp())) {
                                isDifferent = true;
                                break rel;
                            }
                        }
                    }

                    if (isDifferent) {
                        // When both relations belong to the same record, the message is raised at
                        // once and names both rows, e.g. R1组与R2组“A−B”….
                        if (HRStringUtils.equals(leftRel.getEdId(), rightRel.getEdId())) {
                            List<String> errMsgList = Lists.newArrayListWithExpectedSize(4);
                            errMsgList.add(ResManager.loadKDString("%s组", "HisEntityDependentValidator_2",
                                    "hrmp-hrcs-opplugin", leftRel.getRow()));
                            errMsgList.add(ResManager.loadKDString("与", "HisEntityDependentValidator_7", "hrmp-hrcs-opplugin", new Object[0]));
                            errMsgList.add(ResManager.loadKDString("%s组", "HisEntityDependentValidator_2", "hrmp-hrcs-opplugin", rightRel.getRow()));
                            errMsgList.add(String.format(ResManager.loadKDString("“%1$s−%2$s”的实体依赖条件不同，请修改。",
                                    "HisEntityDependentValidator_9", "hrmp-hrcs-opplugin", new Object[0]),
                                    leftRel.getLeftEntityName(), leftRel.getRightEntityName()));
                            this.addErrorMessage(this.getDataEntities()[0], String.join("", errMsgList));
                        } else {
                            // Otherwise, the row of the left relation is kept when that relation
                            // belongs to the current record, and the other record's name is taken
                            // from the right relation; if the left relation is not current, the
                            // right relation's row and the left relation's name are used. edName
                            // keeps the last value assigned, so the message names one other
                            // record.
                            String row;
                            if (HRStringUtils.equals(leftRel.getEdId(), currentEdId)) {
                                row = leftRel.getRow();
                                edName = rightRel.getEdName();
                            } else {
                                row = rightRel.getRow();
                                edName = leftRel.getEdName();
                            }
                            // Each row is added once, and every entry ends with a one-character
                            // "、" separator. The whole entry is searched, so "R1组、" is not found
                            // inside "R10组、".
                            List<String> errMsgList = Lists.newArrayListWithExpectedSize(4);
                            errMsgList.add(ResManager.loadKDString("%s组", "HisEntityDependentValidator_2", "hrmp-hrcs-opplugin", row));
                            errMsgList.add(ResManager.loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin", new Object[0]));
                            String rowEntry = String.join("", errMsgList);
                            if (stringBuilder.indexOf(rowEntry) == -1) {
                                stringBuilder.append(rowEntry);
                            }
                        }
                    }
                }
            }

            // One message is built per entity pair: the gathered rows with the trailing separator
            // dropped, then "与", the other record's name, and the pair's names taken from the
            // first relation in the list.
            if (stringBuilder.length() > 0) {
                List<String> errMsgList = Lists.newArrayListWithExpectedSize(4);
                errMsgList.add(stringBuilder.substring(0, stringBuilder.length() - 1));
                errMsgList.add(ResManager.loadKDString("与", "HisEntityDependentValidator_7", "hrmp-hrcs-opplugin", new Object[0]));
                String conditionMsg = String.format(ResManager.loadKDString("“%1$s−%2$s”的实体依赖条件不同，请修改。",
                        "HisEntityDependentValidator_9", "hrmp-hrcs-opplugin", new Object[0]),
                        value.get(0).getLeftEntityName(), value.get(0).getRightEntityName());
                String errMsg = String.format(ResManager.loadKDString("“%1$s”中%2$s",
                        "HisEntityDependentValidator_6", "hrmp-hrcs-opplugin", new Object[0]),
                        edName, conditionMsg);
                errMsgList.add(errMsg);
                this.addErrorMessage(this.getDataEntities()[0], String.join("", errMsgList));
            }
        }
    }

    /**
     * validateCurrentRing reports cycles among the submitted groups and returns the groups that
     * are cyclic alone. Their rows already carry the "R" prefix from handleRel, hence the prefix
     * when matching. Removing them here also changes the list that validateSave later passes to
     * validateDifferent.
     */
    private void validateRing(List<HisEntityDependentVO> hisEntityDependentVOList) {
        List<HisEntityDependentVO> excludeList = validateCurrentRing(hisEntityDependentVOList);
        for (HisEntityDependentVO hisEntityDependentVO : excludeList) {
            hisEntityDependentVOList.removeIf(ed -> HRStringUtils.equals("R" + ed.getRow(), hisEntityDependentVO.getRow()));
        }
        validateAllRing(hisEntityDependentVOList);
    }

    /**
     * Checks the remaining submitted groups against groups stored under other records. The stored
     * list comes from its own getOtherEdVOList call and is modified freely below.
     */
    private void validateAllRing(List<HisEntityDependentVO> hisEntityDependentVOList) {
        List<HisEntityDependentVO> otherHisEntityDependentVOList = getOtherEdVOList();
        // The copy keeps handleRel's row prefix and replaced relations out of the caller's list,
        // which validateDifferent still reads.
        List<HisEntityDependentVO> copyList = deepCopy(hisEntityDependentVOList, HisEntityDependentVO.class);

        handleRel(otherHisEntityDependentVOList);
        handleRel(copyList);

        // doubleToRing maps a submitted index to the indexes of stored groups that form a cycle
        // with that submitted group alone, so the second phase skips those pairs.
        Map<Integer, Set<Integer>> doubleToRing = Maps.newHashMapWithExpectedSize(otherHisEntityDependentVOList.size());
        for (int i = 0; i < copyList.size(); i++) {
            HisEntityDependentVO left = copyList.get(i);
            List<String> errMsgList = Lists.newArrayListWithExpectedSize(4);
            errMsgList.add(ResManager.loadKDString("%s组实体依赖关系", "HisEntityDependentValidator_5",
                    "hrmp-hrcs-opplugin", left.getRow()));
            errMsgList.add(ResManager.loadKDString("与", "HisEntityDependentValidator_7", "hrmp-hrcs-opplugin", new Object[0]));
            boolean hasRing = false;
            // The stored group's entities are copied before the submitted entities are appended,
            // so neither original list grows. Each hit adds “name”中Rj组实体依赖关系 plus a separator to
            // one message per submitted group.
            for (int j = 0; j < otherHisEntityDependentVOList.size(); j++) {
                HisEntityDependentVO right = otherHisEntityDependentVOList.get(j);
                List<HisEDEntityVO> newList = deepCopy(right.getEdEntityList(), HisEDEntityVO.class);
                newList.addAll(left.getEdEntityList());
                if (isRing(newList)) {
                    String groupLang = String.format(ResManager.loadKDString("“%1$s”中%2$s",
                            "HisEntityDependentValidator_6", "hrmp-hrcs-opplugin", new Object[0]),
                            right.getEdName(), right.getRow());
                    errMsgList.add(ResManager.loadKDString("%s组实体依赖关系", "HisEntityDependentValidator_5",
                            "hrmp-hrcs-opplugin", groupLang));
                    errMsgList.add(ResManager.loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin", new Object[0]));
                    Set<Integer> rightRingIndexSet = doubleToRing.getOrDefault(i, Sets.newHashSetWithExpectedSize(otherHisEntityDependentVOList.size()));
                    rightRingIndexSet.add(j);
                    doubleToRing.put(i, rightRingIndexSet);
                    hasRing = true;
                }
            }

            if (hasRing) {
                String join = String.join("", errMsgList);
                // This drops the trailing one-character "、" separator.
                join = join.substring(0, join.length() - 1);
                this.addErrorMessage(this.getDataEntities()[0], String.format(Locale.ROOT, ResManager.loadKDString("%s成环，请修改。",
                        "HisEntityDependentValidator_8", "hrmp-hrcs-opplugin", new Object[0]), join));
            }
        }

        // Second phase: for each stored group, the submitted groups not already paired with it are
        // appended one after another, catching cycles that need several groups. Example: stored
        // [A,B], R1 [B,C], R2 [C,A]; no pair is cyclic, but after both are appended A→B→C→A is a
        // cycle.
        Map<Integer, List<String>> errMsgMap = Maps.newHashMapWithExpectedSize(otherHisEntityDependentVOList.size());
        for (int j = 0; j < otherHisEntityDependentVOList.size(); j++) {
            List<String> errMsgTopList = Lists.newArrayListWithExpectedSize(4);
            HisEntityDependentVO bottom = otherHisEntityDependentVOList.get(j);
            out:
            for (int i = 0; i < copyList.size(); i++) {
                Set<Integer> rightRingIndexSet = doubleToRing.getOrDefault(i, Sets.newHashSet());
                if (!rightRingIndexSet.contains(j)) {
                    HisEntityDependentVO top = copyList.get(i);
                    // The bottom list keeps growing across i, so each check covers the stored
                    // group plus every submitted group appended so far.
                    bottom.getEdEntityList().addAll(top.getEdEntityList());
                    if (isRing(bottom.getEdEntityList())) {
                        // Messages are keyed by the submitted index that closes the cycle. The
                        // first stored group to close one at index i supplies its prefix of
                        // earlier rows; later stored groups closing at the same i only add their
                        // own name and row.
                        List<String> errMsgList = errMsgMap.get(i);
                        String groupLang = String.format(ResManager.loadKDString("“%1$s”中%2$s",
                                "HisEntityDependentValidator_6", "hrmp-hrcs-opplugin", new Object[0]),
                                bottom.getEdName(), bottom.getRow());
                        if (errMsgList == null) {
                            errMsgTopList.add(ResManager.loadKDString("%s组实体依赖关系",
                                    "HisEntityDependentValidator_5", "hrmp-hrcs-opplugin", top.getRow()));
                            errMsgTopList.add(ResManager.loadKDString("与", "HisEntityDependentValidator_7", "hrmp-hrcs-opplugin", new Object[0]));
                            errMsgTopList.add(ResManager.loadKDString("%s组实体依赖关系",
                                    "HisEntityDependentValidator_5", "hrmp-hrcs-opplugin", groupLang));
                            errMsgTopList.add(ResManager.loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin", new Object[0]));
                            errMsgMap.put(i, errMsgTopList);
                        } else {
                            errMsgList.add(ResManager.loadKDString("%s组实体依赖关系", "HisEntityDependentValidator_5",
                                    "hrmp-hrcs-opplugin", groupLang));
                            errMsgList.add(ResManager.loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin", new Object[0]));
                        }
                        // Once a cycle is found for this stored group, no further submitted groups
                        // are appended to it.
                        break out;
                    }

                    // A row appended without closing a cycle is listed in this stored group's
                    // message prefix.
                    errMsgTopList.add(ResManager.loadKDString("%s组", "HisEntityDependentValidator_2", "hrmp-hrcs-opplugin", top.getRow()));
                    errMsgTopList.add(ResManager.loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin", new Object[0]));
                }
            }
        }

        // Each collected message is raised with its trailing "、" removed.
        errMsgMap.forEach((key, value) -> {
            String join = String.join("", value);
            join = join.substring(0, join.length() - 1);
            this.addErrorMessage(this.getDataEntities()[0], String.format(Locale.ROOT, ResManager.loadKDString("%s成环，请修改。",
                    "HisEntityDependentValidator_8", "hrmp-hrcs-opplugin", new Object[0]), join));
        });
    }

    /**
     * Checks the submitted groups among themselves, in the same three steps: a group alone, pairs
     * of groups, then chains of groups.
     */
    private List<HisEntityDependentVO> validateCurrentRing(List<HisEntityDependentVO> hisEntityDependentVOList) {
        List<HisEntityDependentVO> excludeList = Lists.newArrayListWithExpectedSize(hisEntityDependentVOList.size());
        // 单组校验，深拷贝
        List<HisEntityDependentVO> copyList = deepCopy(hisEntityDependentVOList, HisEntityDependentVO.class);

        // After handleRel, each entity in a copy depends on the entity before it through its
        // relation.
        handleRel(copyList);

        // 校验单组是否成环，成环提示
        Iterator<HisEntityDependentVO> iterator = copyList.iterator();
        while (iterator.hasNext()) {
            HisEntityDependentVO next = iterator.next();
            List<HisEDEntityVO> edEntityList = next.getEdEntityList();
            if (isRing(edEntityList)) {
                this.addErrorMessage(this.getDataEntities()[0],
                        ResManager.loadKDString("%s组实体依赖关系成环，请修改。",
                                "HisEntityDependentValidator_1", "hrmp-hrcs-opplugin", next.getRow()));
                iterator.remove();
                excludeList.add(next);
            }
        }

        // 用编辑数据和编辑数据之间相互进行成环的校验,汇总成环的下标
        Map<Integer, Set<Integer>> doubleToRing = Maps.newHashMapWithExpectedSize(copyList.size());
        for (int i = 0; i < copyList.size(); i++) {
            HisEntityDependentVO left = copyList.get(i);
            for (int j = i + 1; j < copyList.size(); j++) {
                HisEntityDependentVO right = copyList.get(j);
                // The right group's entities are copied, so the left list is appended to a
                // throwaway list.
                List<HisEDEntityVO> newList = deepCopy(right.getEdEntityList(), HisEDEntityVO.class);
                newList.addAll(left.getEdEntityList());
                if (isRing(newList)) {
                    String groupLang = ResManager.loadKDString("%s组", "HisEntityDependentValidator_2",
                            "hrmp-hrcs-opplugin", left.getRow());
                    this.addErrorMessage(this.getDataEntities()[0],
                            String.format(ResManager.loadKDString("%1$s与%2$s组实体依赖关系成环，请修改。",
                                    "HisEntityDependentValidator_4", "hrmp-hrcs-opplugin", new Object[0]),
                                    groupLang, right.getRow()));

                    Set<Integer> rightRingIndexSet = doubleToRing.getOrDefault(i, Sets.newHashSetWithExpectedSize(copyList.size()));
                    rightRingIndexSet.add(j);
                    doubleToRing.put(i, rightRingIndexSet);
                }
            }
        }

        // Top's entity list grows with each later group not already in a pairwise cycle with it.
        // At the first cycle, the message names top, every row added so far, and the closing row,
        // and checking for this top stops. Changing top here is harmless because it serves as a
        // bottom only for earlier indexes, which have already run.
        for (int i = 0; i < copyList.size(); i++) {
            List<String> errMsgList = Lists.newArrayListWithExpectedSize(4);
            HisEntityDependentVO top = copyList.get(i);
            errMsgList.add(ResManager.loadKDString("%s组", "HisEntityDependentValidator_2", "hrmp-hrcs-opplugin", top.getRow()));

            Set<Integer> rightRingIndexSet = doubleToRing.getOrDefault(i, Sets.newHashSet());
            for (int j = i + 1; j < copyList.size(); j++) {
                if (!rightRingIndexSet.contains(j)) {
                    HisEntityDependentVO bottom = copyList.get(j);
                    top.getEdEntityList().addAll(bottom.getEdEntityList());
                    if (isRing(top.getEdEntityList())) {
                        this.addErrorMessage(this.getDataEntities()[0],
                                String.format(ResManager.loadKDString("%1$s与%2$s组实体依赖关系成环，请修改。",
                                        "HisEntityDependentValidator_4", "hrmp-hrcs-opplugin", new Object[0]),
                                        String.join("", errMsgList), bottom.getRow()));
                        break;
                    }
                    // The separator and row are added only when no cycle was found, so the message
                    // shows the chain that was built up.
                    errMsgList.add(ResManager.loadKDString("、", "HisEntityDependentValidator_3", "hrmp-hrcs-opplugin", new Object[0]));
                    errMsgList.add(ResManager.loadKDString("%s组", "HisEntityDependentValidator_2", "hrmp-hrcs-opplugin", bottom.getRow()));
                }
            }
        }

        return excludeList;
    }

    /**
     * Maps each entity to the set of leftEntityNum values it depends on. When groups are merged,
     * repeated entity values share one entry, so their dependencies are unioned. An entity with no
     * dependency is mapped to null, which hasRing treats as resolved.
     */
    private boolean isRing(List<HisEDEntityVO> edEntityList) {
        Map<String, Set<String>> dependentMap = Maps.newHashMapWithExpectedSize(256);
        for (HisEDEntityVO hisEDEntityVO : edEntityList) {
            String entity = hisEDEntityVO.getEntity();
            HisEDEntityRelVO edEntityRel = hisEDEntityVO.getEdEntityRel();
            Set<String> dependentEntitySet = dependentMap.get(entity) == null ? Sets.newHashSetWithExpectedSize(16) : dependentMap.get(entity);
            if (edEntityRel != null) {
                String leftEntityNum = edEntityRel.getLeftEntityNum();
                dependentEntitySet.add(leftEntityNum);
            }
            dependentMap.put(entity, dependentEntitySet);
        }
        for (Map.Entry<String, Set<String>> entry : dependentMap.entrySet()) {
            if (entry.getValue().isEmpty()) {
                // A put on an existing key only replaces the value, so it is allowed while
                // iterating the entry set.
                dependentMap.put(entry.getKey(), null);
            }
        }
        return hasRing(dependentMap);
    }

    /**
     * Each round removes the resolved entities (null values) and strikes them from the other sets.
     * Example: {A:null, B:{A}, C:{B}} empties in three rounds and returns false; {A:{B}, B:{A}}
     * has no resolved entry and returns true. Each round either returns or removes at least one
     * key, so the recursion ends.
     */
    private boolean hasRing(Map<String, Set<String>> dependentMap) {
        // 无依赖条件不成环
        if (dependentMap.isEmpty()) {
            return false;
        }

        Set<String> dependentEmptySet = Sets.newHashSetWithExpectedSize(dependentMap.size());
        dependentMap.forEach((key, value) -> {
            if (value == null) {
                dependentEmptySet.add(key);
            }
        });

        // 有依赖条件，但每个都还有依赖，成环
        if (dependentEmptySet.isEmpty() && !dependentMap.isEmpty()) {
            return true;
        }

        dependentEmptySet.forEach(dependentMap::remove);

        for (Iterator<Map.Entry<String, Set<String>>> it = dependentMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Set<String>> next = it.next();
            Set<String> value = next.getValue();
            // A set emptied here is turned to null, so that entity counts as resolved in the next
            // round.
            value.removeIf(dependentEmptySet::contains);
            if (value.isEmpty()) {
                next.setValue(null);
            }
        }

        return hasRing(dependentMap);
    }

    /**
     * Serializes the list to JSON text and parses it back, giving new objects, so edits to the
     * copy do not reach the input.
     */
    private <T> List<T> deepCopy(List<T> list, Class<T> clazz) {
        String json = JSON.toJSONString(list);
        return JSON.parseArray(json, clazz);
    }

    /**
     * Prefixes each row with "R", so each list must pass through only once. Every entity after the
     * first gets a new relation to the previous entity's getEntity value, which drops any loaded
     * relation and its conditions. The first entity's relation is left as it is.
     */
    private void handleRel(List<HisEntityDependentVO> copyList) {
        for (HisEntityDependentVO hisEntityDependentVO : copyList) {
            hisEntityDependentVO.setRow("R" + hisEntityDependentVO.getRow());
            List<HisEDEntityVO> edEntityList = hisEntityDependentVO.getEdEntityList();
            if (edEntityList.size() > 1) {
                for (int i = 1; i < edEntityList.size(); i++) {
                    HisEDEntityRelVO hisEDEntityRelVO = new HisEDEntityRelVO();
                    hisEDEntityRelVO.setLeftEntityNum(edEntityList.get(i - 1).getEntity());
                    edEntityList.get(i).setEdEntityRel(hisEDEntityRelVO);
                }
            }
        }
    }

    /**
     * Loads entities and relations of every record whose "ed" differs from the current id; for an
     * unsaved record, that id is 0. validateAllRing and validateDifferent each call this
     * separately.
     */
    private List<HisEntityDependentVO> getOtherEdVOList() {
        long edId = this.getDataEntities()[0].getDataEntity().getLong("id");
        DynamicObject[] entities = HisEntityDependentServiceHelper.getEntities(new QFilter[]{new QFilter("ed", "!=", Long.valueOf(edId))});
        DynamicObject[] entityRel = HisEntityDependentServiceHelper.getEntityRel(new QFilter[]{new QFilter("ed", "!=", Long.valueOf(edId))});
        HisEntityDependentService service = new HisEntityDependentService();
        return service.buildHisEntityDependentVOList(entities, entityRel);
    }
}
