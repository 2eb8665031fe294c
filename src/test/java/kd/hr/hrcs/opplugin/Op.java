/*
 * Fluent test helper. The of factory sets the form, the key and the plugin and validator lists,
 * and the chained setters fill the request's store, designs, context, records and options. run
 * sends a parsed copy through OperationService.run and keeps the OperationResult in result. errors
 * reads that result, and the static stored methods query an entity through HRBaseServiceHelper.
 */
package kd.hr.hrcs.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationService;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Builds a request as the start reads it and runs it through the operation service. JSON is
 * written with single quotes.
 */
public final class Op {
    /**
     * request is the root object and operation sits under its operation key, so every later edit
     * to operation shows up in request.
     */
    private final JSONObject request = new JSONObject();
    private final JSONObject operation = new JSONObject();
    public OperationResult result;
    public final OperateOption option = OperateOption.create();

    private Op(String form, String key, Class<?>[] classes) {
        request.put("operation", operation);
        operation.put("form", form);
        operation.put("key", key);
        for (Class<?> c : classes) {
            // Any class assignable to AbstractOperationServicePlugIn goes to plugins; every other
            // class goes to validators.
            String list = AbstractOperationServicePlugIn.class.isAssignableFrom(c) ? "plugins" : "validators";
            operation.computeIfAbsent(list, k -> new JSONArray());
            operation.getJSONArray(list).add(c.getName());
        }
        request.put("store", new JSONObject());
        request.put("designs", new JSONObject());
        // Default context is user 1 with two languages; context() merges over it.
        request.put("context", JSON.parseObject("{'userId':1,'langs':[{'id':'1','number':'zh_CN','name':'简体中文'},{'id':'2','number':'en_US','name':'English'}]}"));
    }

    public static Op of(String form, String key, Class<?>... pluginsAndValidators) {
        return new Op(form, key, pluginsAndValidators);
    }

    public Op type(String type) {
        operation.put("type", type);
        return this;
    }

    public Op option(String name, String value) {
        operation.computeIfAbsent("options", k -> new JSONObject());
        operation.getJSONObject("options").put(name, value);
        return this;
    }

    public Op context(String json) {
        // putAll overwrites keys already in the default context, so for example a userId given
        // here replaces 1.
        request.getJSONObject("context").putAll(JSON.parseObject(json));
        return this;
    }

    public Op design(String form, String json) {
        request.getJSONObject("designs").put(form, JSON.parseObject(json));
        return this;
    }

    public Op store(String entity, String... rows) {
        // Repeated calls for one entity append to the same array instead of replacing it.
        JSONArray array = request.getJSONObject("store").getJSONArray(entity);
        if (array == null) {
            array = new JSONArray();
            request.getJSONObject("store").put(entity, array);
        }
        for (String row : rows) {
            array.add(JSON.parseObject(row));
        }
        return this;
    }

    public Op records(String... rows) {
        request.put("records", Arrays.stream(rows).map(JSON::parseObject).collect(Collectors.toList()));
        return this;
    }

    /** With -Drequests.dir=DIR each request is also written there, for the start to run. */
    public Op run() {
        String dir = System.getProperty("requests.dir");
        if (dir != null) {
            try {
                // The file name joins the form and nanoTime, for example hrcs_label-123456.json,
                // so runs of one form get separate files.
                Files.write(Paths.get(dir, operation.getString("form") + "-" + System.nanoTime() + ".json"),
                        request.toJSONString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Serialising and parsing again gives the service a separate object, so changes it makes
        // do not reach this builder's request.
        result = OperationService.run(JSON.parseObject(request.toJSONString()), option);
        return this;
    }

    public List<String> errors() {
        // Returns the messages of all validation errors in the order getAllErrorInfo gives them.
        // run must be called first, or result is null.
        return result.getValidateResult().getAllErrorInfo().stream().map(ValidationErrorInfo::getMessage).collect(Collectors.toList());
    }

    public static DynamicObject[] stored(String entity) {
        return new HRBaseServiceHelper(entity).query(null);
    }

    public static DynamicObject stored(String entity, long id) {
        return new HRBaseServiceHelper(entity).queryOne("id", id);
    }
}
