/*
 * Tests the corporate-seal operation against SealServer, read through open corp id oc50. Corp auth
 * 60 gives that id to corporate 50 for provider 1. The context lists seals 900 and 901 for oc50,
 * so a created seal shows up as a third entry. Save creates new seals, refuses legal-person seals,
 * duplicate seal types and unapproved seals, modifies approved ones, and rolls the save back when
 * the provider fails. Disable and delete report failing rows while acting on the others.
 */
package kd.hr.hrcs.opplugin.web.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import esign.provider.SealServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.opplugin.Op;

class ESignCOSealOpTest {
    /**
     * Shared seal fields: app 5, corporate 50, seal type 71 with orinumber 1010_S, and the radio
     * value comseal. Tests replace comseal with larseal to get a legal-person seal.
     */
    private static final String SEAL = "'name':{'zh_CN':'合同章'},'esignapp':{'id':5},'corporate':{'id':50},"
            + "'sealtype':{'id':71,'orinumber':'1010_S'},'sealsortradiogrp':'comseal'";
    /**
     * Provider 1. Its seals get the longer not-approved message, while provider 2 gets the short
     * one.
     */
    private static final String FDD = "'esignsp':{'id':1,'name':'法大大'},";

    private static Op op(String key, String... stored) {
        // Seeds providers 1 and 2, app 5, corp auth 60, seal types 70 (1060_S) and 71 (1010_S),
        // and any stored seals given.
        return Op.of("hrcs_esigncoseal", key, ESignCOSealOp.class).context("{'esignCorps':{'oc50':[900,901]}}")
                .store("hrcs_esignsp", "{'id':1,'number':'fadada','name':'法大大'}", "{'id':2,'number':'other','name':'其他'}")
                .store("hrcs_esignapp", "{'id':5,'corporate':{'id':50}}")
                .store("hrcs_esigncorpauth", "{'id':60,'esignsp':{'id':1},'corporate':{'id':50},'opencorpid':'oc50'}")
                .store("hrcs_esignsealtype", "{'id':70,'orinumber':'1060_S'}", "{'id':71,'orinumber':'1010_S'}")
                .store("hrcs_esigncoseal", stored);
    }

    @Test
    void saveOfANewSealCreatesItAtTheProvider() {
        Op op = op("save").records("{" + FDD + SEAL + ",'enable':'1','thirdauditstatus':'0'}").run();
        assertEquals(List.of(), op.errors());
        assertEquals(1, Op.stored("hrcs_esigncoseal").length);
        // The new seal joins 900 and 901 at the provider, making three.
        assertEquals(3, SealServer.seals("oc50").size());
    }

    @Test
    void saveRefusesLegalPersonDuplicateAndInReviewSeals() {
        assertEquals(List.of("法人章只有企业法人才能新增，请联系企业法人去第三方平台进行法人章新增操作。"),
                op("save").records("{" + FDD + SEAL.replace("comseal", "larseal") + "}").run().errors());
        // Stored seal 8 is disabled, but it shares provider, corporate and seal type with the new
        // record, which is still refused.
        assertEquals(List.of("在同一个电子签服务商同一家企业，同一个印章类型只允许维护一个印章。"),
                op("save", "{'id':8," + FDD + SEAL + ",'enable':'0'}").records("{" + FDD + SEAL + "}").run().errors());
        // A thirdauditstatus of 0 blocks the save of stored seal 8; the message differs only by
        // provider.
        assertEquals(List.of("当前印章在法大大还未审核通过，请确保审核通过并印章ID回写成功后再进行印章授权（法大大印章审核时间：工作日9:00~12:00、13:30~18:30）。"),
                op("save", "{'id':8," + FDD + SEAL + ",'thirdauditstatus':'0'}").records("{'id':8}").run().errors());
        assertEquals(List.of("当前印章在第三方还未审核通过。"),
                op("save", "{'id':8,'esignsp':{'id':2,'name':'其他'}," + SEAL + ",'thirdauditstatus':'0'}").records("{'id':8}").run().errors());
    }

    @Test
    void saveOfAnApprovedSealModifiesItAndAProviderFailureRollsTheSaveBack() {
        op("save", "{'id':8," + FDD + SEAL + ",'thirdauditstatus':'1','sealid':'900'}")
                .records("{'id':8,'name':{'zh_CN':'新合同章'}}").run();
        // With status 1 and sealid 900, the save renames seal 900 at the provider instead of
        // creating one, so the count stays at two.
        assertEquals("新合同章", SealServer.seals("oc50").get(900L).get("sealName"));
        assertEquals(2, SealServer.seals("oc50").size());

        Op failed = op("save", "{'id':8," + FDD + SEAL + ",'thirdauditstatus':'1','sealid':'902'}")
                .records("{'id':8,'name':{'zh_CN':'新合同章'}}").run();
        // Seal 902 is unknown to the provider. The operation fails with the provider's message,
        // and stored seal 8 keeps its old name.
        assertEquals("印章不存在：902", failed.result.getMessage());
        assertEquals("合同章", Op.stored("hrcs_esigncoseal", 8).getString("name"));
    }

    @Test
    void saveOfARejectedLegalPersonSealCreatesItAgainWithTheLegalPersonSealType() {
        op("save", "{'id':8," + FDD + SEAL.replace("comseal", "larseal") + ",'thirdauditstatus':'2'}").records("{'id':8}").run();
        // With status 2 and larseal the seal is created again: its type becomes 70, the 1060_S
        // type, and a third provider seal appears.
        assertEquals(70L, Op.stored("hrcs_esigncoseal", 8).get("sealtype"));
        assertEquals(3, SealServer.seals("oc50").size());
    }

    @Test
    void disableReportsAFailingRowAndChangesTheOthers() {
        Op op = op("disable", "{'id':8,'number':'S8'," + FDD + SEAL + ",'enable':'1','thirdauditstatus':'1','sealid':'900'}",
                "{'id':9,'number':'S9'," + FDD + SEAL + ",'enable':'1','thirdauditstatus':'1','sealid':'902'}",
                "{'id':10,'number':'S10'," + FDD + SEAL + ",'enable':'1','thirdauditstatus':'0'}",
                "{'id':11,'number':'S11'," + FDD + SEAL + ",'enable':'1','thirdauditstatus':'2'}")
                .records("{'id':8}", "{'id':9}", "{'id':10}", "{'id':11}").run();
        // Seal 10, with status 0, is refused as still in review. Seal 9's provider call fails and
        // the message is prefixed with its number, so it stays enabled. Seal 11, with status 2, is
        // disabled in the store, and seal 8 is disabled both in the store and at the provider.
        assertEquals(List.of("当前印章还在审核中，无法禁用。", "S9：印章不存在：902"), op.errors());
        assertEquals("0", Op.stored("hrcs_esigncoseal", 11).getString("enable"));
        assertEquals("disable", SealServer.seals("oc50").get(900L).get("status"));
        assertEquals("0", Op.stored("hrcs_esigncoseal", 8).getString("enable"));
        assertEquals("1", Op.stored("hrcs_esigncoseal", 9).getString("enable"));
    }

    @Test
    void deleteRemovesTheAuthorisationsOfTheDeletedSealsOnly() {
        Op op = op("delete", "{'id':8,'number':'S8'," + FDD + SEAL + ",'enable':'0','thirdauditstatus':'1','sealid':'900'}",
                "{'id':9,'number':'S9'," + FDD + SEAL + ",'enable':'1','thirdauditstatus':'1','sealid':'901'}",
                "{'id':10,'number':'S10'," + FDD + SEAL + ",'enable':'0','thirdauditstatus':'2'}")
                .store("hrcs_esignsealauth", "{'id':20,'seal':{'id':8,'sealid':'900'}}", "{'id':21,'seal':{'id':9,'sealid':'901'}}",
                        "{'id':22,'seal':{'id':11}}")
                .records("{'id':8}", "{'id':9}", "{'id':10}").run();
        // Seal 9 is enabled and approved, so it alone is refused. Seals 8 (disabled) and 10
        // (rejected) are deleted, and seal 900 is removed at the provider.
        assertEquals(List.of("仅可删除使用状态为禁用或第三方审核状态为审核不通过的印章。"), op.errors());
        assertNull(Op.stored("hrcs_esigncoseal", 8));
        assertNull(Op.stored("hrcs_esigncoseal", 10));
        assertNull(SealServer.seals("oc50").get(900L));
        // Authorisation 20 of seal 8 is removed. 21 belongs to the refused seal 9 and 22 to seal
        // 11, which was not in the batch.
        assertEquals(List.of(21L, 22L), Arrays.stream(Op.stored("hrcs_esignsealauth")).map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
