/*
 * Tests the prompt save operation against seeded clouds, apps, form metadata and entity objects.
 * On save, the prompt's app and cloud are filled from its business object, and an extension form
 * is traced back to its master form. Content rows are written per locale from the multilingual
 * field, from the LocaleContent option of a page save, or from the richText option of an import.
 * The last test covers the custom-text rule for new prompts, the fixed app on edit, and app and
 * cloud consistency.
 */
package kd.hr.hrcs.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.opplugin.Op;

class PromptSaveOpTest {
    /**
     * Business object hrpi_person, whose dentityid f1 is the form that withApps places in app1.
     */
    static final String BIZ = "'businessobject':{'id':'hrpi_person','number':'hrpi_person','dentityid':'f1','name':{'zh_CN':'人员'}}";

    /** A cloud c1 with app app1, whose form f1 is the person entity. */
    static Op withApps(Op op) {
        // Cloud c2 holds app2. Form f1 has an empty masterid, while the extension test adds f2
        // with masterid f1.
        return op.store("bos_devportal_bizcloud", "{'id':'c1','name':{'zh_CN':'人力云'}}", "{'id':'c2','name':{'zh_CN':'财务云'}}")
                .store("bos_devportal_bizapp", "{'id':'app1','number':'hrcs','name':{'zh_CN':'公共服务'},'bizcloud':{'id':'c1'}}",
                        "{'id':'app2','number':'fi','name':{'zh_CN':'总账'},'bizcloud':{'id':'c2'}}")
                .store("bos_formmeta", "{'id':'f1','number':'hrpi_person','masterid':'','bizappid':{'id':'app1'}}")
                .store("hbp_entityobject", "{'id':'hrpi_person','dentityid':'f1','number':'hrpi_person',"
                        + "'bizappid':{'id':'app1','name':{'zh_CN':'公共服务'},'bizcloud':{'id':'c1','name':{'zh_CN':'人力云'}}}}");
    }

    private static Op save(String record, String... stored) {
        // Stored prompts are seeded before the record, and callers may add more store or option
        // calls before run.
        return withApps(Op.of("hrcs_prompt", "save", PromptSaveOp.class)).store("hrcs_prompt", stored).records(record);
    }

    private static List<String> contents() {
        // Each content row is rendered as locale:text and the list is sorted, so the order of
        // writing does not affect the assertions. In these tests locale 1 holds zh_CN text and
        // locale 2 holds en_US text.
        return Arrays.stream(Op.stored("hrcs_promptcontent")).map(c -> c.getString("locale.id") + ":" + c.getString("contenttext"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void aPageSaveFillsAppAndCloudAndWritesContentRowsFromTheMultilingualField() {
        Op op = save("{'id':1,'number':'P1'," + BIZ + ",'selectcontent':'2','langtype':'2','promptlangcontent':{'zh_CN':'请填写','en_US':'Fill in'}}").run();
        assertEquals(List.of(), op.errors());
        DynamicObject prompt = Op.stored("hrcs_prompt", 1);
        assertEquals("app1", prompt.getString("app.id"));
        assertEquals("c1", prompt.getString("cloud.id"));
        // With langtype 2, each language of promptlangcontent becomes one row: zh_CN under locale
        // 1 and en_US under locale 2.
        assertEquals(List.of("1:请填写", "2:Fill in"), contents());
    }

    @Test
    void aNewPromptOnAnExtensionFormTakesTheMastersAppAndCloud() {
        // f2 has masterid f1 and itself sits in app2 and cloud c2, yet the prompt takes app1 and
        // c1 from the master form f1.
        Op op = save("{'id':1,'number':'P1','businessobject':{'id':'ext_person','dentityid':'f2'},'selectcontent':'2','langtype':'1'}")
                .store("bos_formmeta", "{'id':'f2','number':'ext_person','masterid':'f1','bizappid':{'id':'app2'}}")
                .store("hbp_entityobject", "{'id':'ext_person','dentityid':'f2','bizappid':{'id':'app2','bizcloud':{'id':'c2'}}}").run();
        assertEquals(List.of(), op.errors());
        assertEquals("app1", Op.stored("hrcs_prompt", 1).getString("app.id"));
        assertEquals("c1", Op.stored("hrcs_prompt", 1).getString("cloud.id"));
    }

    @Test
    void aPageSaveRewritesAStoredContentRowAndAddsANewOne() {
        save("{'id':1,'langtype':'1'}", "{'id':1,'number':'P1'," + BIZ + ",'app':{'id':'app1'},'cloud':{'id':'c1'},'selectcontent':'2'}")
                .store("hrcs_promptcontent", "{'id':500,'prompt':1,'locale':{'id':'1','number':'zh_CN'},'contenttext':'旧'}")
                .option("LocaleContent", "{'1':{'2':'<p>新的</p>'},'2':{'2':'<b>new</b>'}}").run();
        assertEquals(List.of("1:新的", "2:new"), contents());
    }

    @Test
    void anImportWritesContentRowsPerImportedLanguage() {
        save("{'id':1,'number':'P1'," + BIZ + ",'selectcontent':'2','langtype':'1'}")
                .option("richText", "{'P1':{'zh_CN':'<p>你好</p>','en_US':'<p>hello</p>'}}").run();
        assertEquals(List.of("1:你好", "2:hello"), contents());
    }

    @Test
    void newPromptsNeedCustomTextAndEditsMayNotChangeTheApp() {
        // A new prompt with selectcontent 1 is refused; the other tests pass with 2, the custom
        // text.
        assertEquals(List.of("当前数据的【启用文案】只能选择‘自定义文案’"), save("{'number':'P1'," + BIZ + ",'selectcontent':'1'}").run().errors());
        // Stored prompt 1 is in app1, so an edit naming app2 is refused.
        assertEquals(List.of("当前数据的应用编码不允许更新，请更改"),
                save("{'id':1,'app':{'id':'app2'}}", "{'id':1,'number':'P1'," + BIZ + ",'app':{'id':'app1'},'cloud':{'id':'c1'},'selectcontent':'2'}")
                        .run().errors());
        // app1 belongs to cloud c1, so pairing it with c2 is refused; the message joins the
        // cloud's name and the app's name.
        assertEquals(List.of("财务云云下不存在公共服务应用"),
                save("{'number':'P1','app':{'id':'app1','name':{'zh_CN':'公共服务'}},'cloud':{'id':'c2','name':{'zh_CN':'财务云'}},'selectcontent':'2'}")
                        .run().errors());
    }
}
