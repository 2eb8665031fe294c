/*
 * Saves prompt records and keeps their per-locale content rows in hrcs_promptcontent in step with
 * them. Before the transaction, the code clears the multilingual field for langtype "1" records.
 * For other langtypes it blanks the rich-text values in the "richText" option variable and writes
 * that variable back. After the transaction, a non-empty "richText" variable sends all saved
 * prompts through the import path; otherwise only the first prompt goes through the page path,
 * which reads the "LocaleContent" variable. Both paths load the stored content rows, rewrite their
 * text, build rows for locales that have none yet, then save the new rows and update the old ones.
 */
package kd.hr.hrcs.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.common.util.RemoveHtmlUtil;
import kd.hr.hrcs.opplugin.validator.PromptImportSaveValidator;

@ExcludeFromJacocoGeneratedReport
public class PromptSaveOp extends HRDataBaseOp {

    /**
     * Every save through this operation runs PromptImportSaveValidator before the transaction.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {

        e.addValidator(new PromptImportSaveValidator());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // "richText" holds JSON keyed by prompt number, each value a map from locale number to
        // rich text; a missing or empty value leaves richTextMap null.
        Map<String, String> variables = getOption().getVariables();
        String richText = variables.get("richText");
        Map<String, Map<String, String>> richTextMap = null;
        if (HRStringUtils.isNotEmpty(richText)) {
            richTextMap = SerializationUtils.fromJsonString(richText, Map.class);
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String langType = dataEntity.getString("langtype");
            // Langtype "1" keeps its text only as rich text, so the multilingual field is emptied
            // before the prompt row is persisted.
            if ("1".equals(langType)) {
                dataEntity.set("promptlangcontent", null);
            } else {
                if (richTextMap == null) {continue;}
                String number = dataEntity.getString("number");
                Map<String, String> richTextValueMap = richTextMap.get(number);
                // Values are set to null but the locale keys stay, so the later import loops still
                // visit every imported locale for this prompt, now with null rich text.
                richTextValueMap.replaceAll((k, v) -> null);
            }
        }

        // The altered map is written back to the option because endOperationTransaction re-parses
        // the variable instead of sharing a field with this method.
        if (richTextMap != null) {
            getOption().setVariableValue("richText", SerializationUtils.toJsonString(richTextMap));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {

        super.endOperationTransaction(args);

        // This runs after the prompt rows are stored, so each entity's "id" can be used as the
        // foreign key of its content rows.
        DynamicObject[] promptDys = args.getDataEntities();
        String richText = getOption().getVariables().get("richText");
        Map<String, Map<String, String>> richTextMap = null;
        if (HRStringUtils.isNotEmpty(richText)) {
            richTextMap = SerializationUtils.fromJsonString(richText, Map.class);
        }
        // Without import data only promptDys[0] is handled, so the page path expects a
        // single-record save.
        if (richTextMap == null) {
            saveByPage(promptDys[0]);
        } else {
            saveByImport(promptDys, richTextMap);
        }
    }

    /**
     * 导入时，根据当前引入的语言来新增对应提示语内容
     *
     * @param promptDys   提示语单据
     * @param richTextMap 当前支持的语言，单种语言时为人工翻译富文本、多种语言时为各语言提示语文本
     */
    @SuppressWarnings("unchecked")
    private void saveByImport(final DynamicObject[] promptDys, Map<String, Map<String, String>> richTextMap) {

        Map<Long, Map<String, String>> newRichTextMap = Maps.newHashMapWithExpectedSize(richTextMap.size());
        // Collectors.toMap throws IllegalStateException if two entities share an id;
        // newRichTextMap pairs each prompt id with the locale map found under its number.
        Map<Long, DynamicObject> promptMap = Arrays.stream(promptDys)
                .collect(Collectors.toMap(pd -> pd.getLong("id"), dy -> dy));
        for (DynamicObject promptDy : promptDys) {
            long promptId = promptDy.getLong("id");
            promptMap.put(promptId, promptDy);
            Map<String, String> richTextValueMap = richTextMap.get(promptDy.getString("number"));
            newRichTextMap.put(promptId, richTextValueMap);
        }
        InteServiceImpl intService = new InteServiceImpl();
        // Enabled languages keyed by locale number; a language that is not enabled yields null on
        // lookup.
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        Map<String, EnabledLang> enabledLangMap =
                enabledLangList.stream().collect(Collectors.toMap(EnabledLang::getNumber, el -> el));
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        // One query loads the content rows of every prompt in the batch; after grouping, a prompt
        // with no stored rows maps to null.
        DynamicObject[] promptContent =
                contentHelper.query("promptcontent,contenttext,locale,prompt", new QFilter[] {new QFilter("prompt", "in", promptMap.keySet())});
        Map<Long, List<DynamicObject>> promptContentGroup =
                Arrays.stream(promptContent).collect(Collectors.groupingBy(pc -> pc.getLong("prompt")));
        DynamicObjectCollection newDynCol = new DynamicObjectCollection();
        for (Map.Entry<Long, Map<String, String>> entry : newRichTextMap.entrySet()) {
            Long promptId = entry.getKey();
            Map<String, String> richTextValueMap = entry.getValue();
            /*根据提示语，获取到已存储的多语言提示语内容*/
            List<DynamicObject> contents = promptContentGroup.get(promptId);
            String langType = promptMap.get(promptId).getString("langtype");
            ILocaleString promptLangContent = promptMap.get(promptId).getLocaleString("promptlangcontent");
            // No stored rows: langtype "2" creates rows from the multilingual field, skipping
            // locales that are not enabled, while other langtypes create one row per imported
            // locale through buildPromptContentDy.
            if (contents == null) {
                if ("2".equals(langType)) {
                    for (Map.Entry<String, String> promptLangEntry : promptLangContent.entrySet()) {
                        EnabledLang enabledLang = enabledLangMap.get(promptLangEntry.getKey());
                        if (enabledLang != null) {
                            DynamicObject contentDy = contentHelper.generateEmptyDynamicObject();
                            contentDy.set("contenttext", promptLangEntry.getValue());
                            contentDy.set("locale", enabledLangMap.get(promptLangEntry.getKey()).getId());
                            contentDy.set("prompt", promptId);
                            newDynCol.add(contentDy);
                        }
                    }
                } else {
                    for (Map.Entry<String, String> sonEntry : richTextValueMap.entrySet()) {
                        EnabledLang enabledLang = enabledLangMap.get(sonEntry.getKey());
                        DynamicObject newDyn =
                                buildPromptContentDy(promptMap.get(promptId), enabledLang, sonEntry.getValue(),
                                        contentHelper);
                        newDynCol.add(newDyn);
                    }
                }
            } else {
                // Stored rows are indexed by locale number; two stored rows with the same locale
                // for one prompt would make toMap throw.
                Map<String, DynamicObject> localeMap =
                        contents.stream().collect(Collectors.toMap(ct -> ct.getString("locale.number"), ct -> ct));
                if ("2".equals(langType)) {
                    for (Map.Entry<String, String> promptLangEntry : promptLangContent.entrySet()) {
                        // 翻译内容
                        DynamicObject dynamicObject = localeMap.get(promptLangEntry.getKey());
                        // 当前语言
                        EnabledLang enabledLang = enabledLangMap.get(promptLangEntry.getKey());
                        // 不存在于词库中，但当前语言存在Pc平台
                        if (dynamicObject == null && enabledLang != null) {
                            DynamicObject contentDy = contentHelper.generateEmptyDynamicObject();
                            contentDy.set("contenttext", promptLangEntry.getValue());
                            contentDy.set("locale", enabledLang.getId());
                            contentDy.set("prompt", promptId);
                            newDynCol.add(contentDy);
                        }
                    }
                } else {
                    // Only imported locales without a stored row are created here; stored rows are
                    // refreshed by the loop below.
                    for (Map.Entry<String, String> sonEntry : richTextValueMap.entrySet()) {
                        // 翻译内容
                        DynamicObject dynamicObject = localeMap.get(sonEntry.getKey());
                        // 不存在于词库中
                        if (dynamicObject == null) {
                            // 当前语言
                            EnabledLang enabledLang = enabledLangMap.get(sonEntry.getKey());
                            DynamicObject newDyn =
                                    buildPromptContentDy(promptMap.get(promptId), enabledLang, sonEntry.getValue(),
                                            contentHelper);
                            newDynCol.add(newDyn);
                        }
                    }
                }
                // Each stored row takes its rich text from the imported map, null when the locale
                // was not imported; e.g. langtype "1" with {X: "<p>Hi</p>"} gives promptcontent
                // "<p>Hi</p>" and contenttext from delHTMLTag, while other langtypes copy
                // contenttext from the multilingual field.
                for (DynamicObject content : contents) {
                    String localNum = content.getString("locale.number");
                    String value = richTextValueMap.get(localNum);
                    content.set("promptcontent", value);
                    if ("1".equals(langType)) {
                        content.set("contenttext", RemoveHtmlUtil.delHTMLTag(value));
                    } else {
                        content.set("contenttext", promptLangContent.get(localNum));
                    }
                }
            }
        }
        // New rows are saved and existing rows updated after all prompts are processed, both
        // through the same helper.
        contentHelper.save(newDynCol);
        contentHelper.update(promptContent);
    }

    /**
     * 页面自行维护多语言提示语，保存时使用，对数据进行处理
     *
     * @param prompt 提示语单据，当前只处理一条数据
     */
    @SuppressWarnings("unchecked")
    private void saveByPage(DynamicObject prompt) {

        // 富文本在该map保存
        Map<String, String> variables = getOption().getVariables();
        // "LocaleContent" is JSON keyed by locale id; in each value, key "2" holds the rich text
        // edited on the page.
        String cacheContent = variables.get("LocaleContent");
        String langType = prompt.getString("langtype");
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
        ILocaleString promptLangContent = prompt.getLocaleString("promptlangcontent");
        Long promptId = prompt.getLong("id");
        // Only locale data is fetched; the rows are filtered by the single prompt id.
        DynamicObject[] promptContent =
                contentHelper.query("promptcontent,contenttext,locale", new QFilter[] {new QFilter("prompt", "=", promptId)});
        // 多语言
        if (Objects.nonNull(cacheContent)) {
            // 页面更新后的富文本内容
            Map<String, Map<String, Object>> localeContent = SerializationUtils.fromJsonString(cacheContent, Map.class);
            // 需要新增的多语言内容
            List<DynamicObject> newDys = Lists.newArrayListWithCapacity(localeContent.size());
            // Records the locale ids that already have rows, so buildNewPromptContentDy does not
            // add a second row for them.
            Set<String> dBLocaleIdSet = Sets.newHashSetWithExpectedSize(promptContent.length);
            Arrays.stream(promptContent).forEach(dy -> {
                Map<String, Object> contentMap = localeContent.get(dy.getString("locale.id"));
                // 需要更新的富文本
                if (contentMap != null) {
                    // Stored rows whose locale id is absent from the page data keep their rich
                    // text and contenttext unchanged.
                    dy.set("promptcontent", contentMap.get("2"));
                    if ("1".equals(langType)) {
                        dy.set("contenttext", RemoveHtmlUtil.delHTMLTag((String) contentMap.get("2")));
                    } else {
                        dy.set("contenttext", promptLangContent.get(dy.getString("locale.number")));
                    }
                }
                // Removing matched ids leaves in localeContent only the locales without a stored
                // row; those become new rows.
                dBLocaleIdSet.add(dy.getString("locale.id"));
                // 需要新增的富文本
                localeContent.remove(dy.getString("locale.id"));
            });
            // 组织需要新增的数据
            buildNewPromptContentDy(localeContent, prompt, contentHelper, newDys, dBLocaleIdSet);

            // newDys is filled by buildNewPromptContentDy before this save; the updated stored
            // rows follow.
            contentHelper.save(newDys.toArray(new DynamicObject[0]));
            contentHelper.update(promptContent);
        } else if ("2".equals(langType)) {

            // Without page rich text, langtype "2" only syncs contenttext from the multilingual
            // field; other langtypes save nothing in this case.
            DynamicObjectCollection col = new DynamicObjectCollection();
            // 维护的多语提示语
            InteServiceImpl intService = new InteServiceImpl();
            List<EnabledLang> enabledLangList = intService.getEnabledLang();
            // Locale number to locale id, used to decide which multilingual entries can become
            // rows.
            Map<String, String> enabledLangMap =
                    enabledLangList.stream().collect(Collectors.toMap(EnabledLang::getNumber, EnabledLang::getId));
            // 数据库已经存在的
            Set<String> dBLocaleNumSet = Sets.newHashSetWithExpectedSize(promptContent.length);
            // Every stored row gets its contenttext overwritten, with null when the multilingual
            // field has no text for that locale.
            Arrays.stream(promptContent).forEach(dy -> {
                String contentText = promptLangContent.get(dy.getString("locale.number"));
                dy.set("contenttext", contentText);
                dBLocaleNumSet.add(dy.getString("locale.number"));
            });
            // 需要新增的数据
            for (Map.Entry<String, String> entry : promptLangContent.entrySet()) {
                String localeId = enabledLangMap.get(entry.getKey());
                // Skips locales that are not enabled (no id) and locales that already have a
                // stored row.
                if (HRStringUtils.isEmpty(localeId) || dBLocaleNumSet.contains(entry.getKey())) {continue;}
                DynamicObject contentDy = contentHelper.generateEmptyDynamicObject();
                contentDy.set("contenttext", entry.getValue());
                contentDy.set("locale", localeId);
                contentDy.set("prompt", promptId);
                col.add(contentDy);
            }
            contentHelper.save(col);
            contentHelper.update(promptContent);
        }
    }

    /**
     * Appends unsaved rows to newDys in two passes: first one per locale left in localeContent,
     * then one per multilingual-field locale that has neither page data nor a stored row.
     */
    private void buildNewPromptContentDy(Map<String, Map<String, Object>> localeContent, DynamicObject prompt,
                                         HRBaseServiceHelper contentHelper, List<DynamicObject> newDys,
                                         Set<String> dBLocaleIdSet) {

        Long promptId = prompt.getLong("id");
        String langType = prompt.getString("langtype");
        ILocaleString promptLangContent = prompt.getLocaleString("promptlangcontent");
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        Map<String, String> enabledLangMap =
                enabledLangList.stream().collect(Collectors.toMap(EnabledLang::getId, EnabledLang::getNumber));
        localeContent.forEach((key, value) -> {
            DynamicObject contentDy = contentHelper.generateEmptyDynamicObject();
            contentDy.set("promptcontent", value.get("2"));
            if ("1".equals(langType)) {
                contentDy.set("contenttext", RemoveHtmlUtil.delHTMLTag((String) value.get("2")));
            } else {
                // For langtype other than "1", contenttext comes from the multilingual field, not
                // from the page rich text.
                contentDy.set("contenttext", promptLangContent.get(enabledLangMap.get(key)));
            }
            contentDy.set("locale", key);
            contentDy.set("prompt", promptId);
            newDys.add(contentDy);
        });
        Map<String, String> enabledLangIdMap =
                enabledLangList.stream().collect(Collectors.toMap(EnabledLang::getNumber, EnabledLang::getId));
        for (Map.Entry<String, String> entry : promptLangContent.entrySet()) {
            String localeId = enabledLangIdMap.get(entry.getKey());
            // Example: with field entries for A and B, where A already has a stored row and B's id
            // is still in localeContent, neither gets an extra row; an entry whose locale is not
            // enabled has an empty id and is skipped.
            if (localeContent.containsKey(localeId) || HRStringUtils.isEmpty(localeId) || dBLocaleIdSet.contains(localeId)) {continue;}
            DynamicObject contentDy = contentHelper.generateEmptyDynamicObject();
            contentDy.set("contenttext", entry.getValue());
            contentDy.set("locale", localeId);
            contentDy.set("prompt", promptId);
            newDys.add(contentDy);
        }
    }

    /**
     * Builds one unsaved content row for a prompt and locale; the caller collects it and saves it.
     */
    private DynamicObject buildPromptContentDy(DynamicObject prompt, EnabledLang enabledLang, String promptContent,
                                               HRBaseServiceHelper contentHelper) {

        DynamicObject contentDy = contentHelper.generateEmptyDynamicObject();
        contentDy.set("promptcontent", promptContent);
        String langType = prompt.getString("langtype");
        ILocaleString promptLangContent = prompt.getLocaleString("promptlangcontent");
        // Langtype "1" derives plain text by stripping HTML from the given rich text; other
        // langtypes look up the multilingual field by the language number.
        if ("1".equals(langType)) {
            contentDy.set("contenttext", RemoveHtmlUtil.delHTMLTag(promptContent));
        } else {
            contentDy.set("contenttext", promptLangContent.get(enabledLang.getNumber()));
        }
        contentDy.set("locale", enabledLang.getId());
        long promptId = prompt.getLong("id");
        // The prompt id links the row to its prompt, matching the "prompt" filter used when rows
        // are queried.
        contentDy.set("prompt", promptId);
        return contentDy;
    }
}
