// Stand-in for the host platform: the operation service, which runs one operation of a form
// through its plug-ins and validators in the platform's order. Its main is the start: it runs the
// request file it is given and prints the errors, the cancel message, the success ids, the
// stored rows and the provider's seals that changed, and the option variables that it set.
package kd.bos.entity.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import esign.provider.SealServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class OperationService {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** The option variables of the last run's request, before the operation ran. */
    private static Map<String, String> givenOptions = new LinkedHashMap<>();

    private OperationService() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: OperationService REQUEST.json");
            System.exit(2);
        }
        JSONObject request = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        OperateOption option = OperateOption.create();
        OperationResult result = run(request, option);
        System.out.println(report(result, option));
    }

    /** Loads the request's context, designs and store rows, then runs its operation on its records. */
    public static OperationResult run(JSONObject request) {
        return run(request, OperateOption.create());
    }

    /** As run, with the option variables going into the given option. */
    public static OperationResult run(JSONObject request, OperateOption option) {
        MemoryStore.clear();
        EntityMetadataCache.clear();
        JSONObject context = request.getJSONObject("context");
        context = context == null ? new JSONObject() : context;
        RequestContext.get().setCurrUserId(context.getLongValue("userId"));
        JSONArray langs = context.getJSONArray("langs");
        InteServiceImpl.setEnabledLangs(langs == null ? new ArrayList<>() : langs.toJavaList(EnabledLang.class));
        JSONObject corps = context.getJSONObject("esignCorps");
        SealServer.reset(corps == null ? new JSONObject() : corps);
        JSONObject designs = request.getJSONObject("designs");
        if (designs != null) {
            designs.keySet().forEach(form -> EntityMetadataCache.putDesign(form, designs.getJSONObject(form)));
        }
        JSONObject store = request.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                for (Object row : store.getJSONArray(entity)) {
                    MemoryStore.save(entity, toRecord(entity, (JSONObject) row));
                }
            }
        }
        MemoryStore.changed().clear();
        JSONObject operation = request.getJSONObject("operation");
        String form = operation.getString("form");
        List<DynamicObject> records = new ArrayList<>();
        JSONArray recordsJson = request.getJSONArray("records");
        for (Object json : recordsJson == null ? new JSONArray() : recordsJson) {
            DynamicObject given = toRecord(form, (JSONObject) json);
            DynamicObject stored = MemoryStore.query(form, new QFilter[]{new QFilter("id", "=", given.getPkValue())})
                    .stream().findFirst().orElse(null);
            if (stored != null) {
                stored.getValues().putAll(given.getValues());
                given = stored;
            }
            records.add(given);
        }
        JSONObject options = operation.getJSONObject("options");
        if (options != null) {
            options.forEach((k, v) -> option.setVariableValue(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        }
        givenOptions = new LinkedHashMap<>(option.getVariables());
        return execute(form, operation.getString("key"), operation.getString("type"), strings(operation, "plugins"),
                strings(operation, "validators"), option, records.toArray(new DynamicObject[0]));
    }

    private static List<String> strings(JSONObject json, String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    private static <T> T instance(String className) {
        try {
            @SuppressWarnings("unchecked")
            T obj = (T) Class.forName(className).getDeclaredConstructor().newInstance();
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }

    /**
     * Runs the events in the platform's order. A record with an error leaves the valid list, a
     * fatal error or a cancel stops the operation, an exception fails it with its message, and one
     * inside the transaction also rolls the store back.
     */
    public static OperationResult execute(String form, String key, String type, List<String> pluginNames,
                                          List<String> validatorNames, OperateOption option, DynamicObject[] records) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : pluginNames) {
            AbstractOperationServicePlugIn plugin = instance(name);
            plugin.initialize(option, result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        validatorNames.forEach(name -> addValidators.addValidator(instance(name)));
        plugins.forEach(p -> p.onAddValidators(addValidators));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < records.length; i++) {
            valid.add(new ExtendedDataEntity(records[i], i, 0));
        }
        boolean fatal = false;
        BeforeOperationArgs before = new BeforeOperationArgs(key, valid);
        try {
            for (AbstractValidator validator : addValidators.getValidators()) {
                if (valid.isEmpty()) {
                    break;
                }
                validator.initialize(form, key, option, valid.toArray(new ExtendedDataEntity[0]));
                validator.validate();
                ValidateResult validateResult = validator.getValidateResult();
                result.getValidateResult().addValidateError(key, validateResult);
                Set<Integer> failed = validateResult.getAllErrorInfo().stream()
                        .map(ValidationErrorInfo::getDataEntityIndex).collect(Collectors.toSet());
                validator.getFalseDataEntities().forEach(e -> failed.add(e.getDataEntityIndex()));
                valid.removeIf(e -> failed.contains(e.getDataEntityIndex()));
                fatal |= validateResult.getAllErrorInfo().stream().anyMatch(info -> info.getLevel() == ErrorLevel.FatalError);
            }
            if (fatal || valid.isEmpty()) {
                return failed(result, null);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return failed(result, before.getCancelMessage());
                }
            }
        } catch (RuntimeException ex) {
            return failed(result, ex.getMessage());
        }
        if (valid.isEmpty()) {
            return failed(result, null);
        }
        DynamicObject[] dataEntities = before.getDataEntities();
        String step = type == null ? key : type;
        if ("save".equals(step)) {
            // new records have their ids before the transaction begins
            for (DynamicObject obj : dataEntities) {
                MemoryStore.giveId(obj);
            }
        }
        // This stub rolls back by restoring an in-memory snapshot of its store, unlike the
        // platform, which saves to its database and rolls back the database transaction.
        Map<String, Map<String, DynamicObject>> snapshot = MemoryStore.snapshot();
        Set<String> changedBefore = new LinkedHashSet<>(MemoryStore.changed());
        try {
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(key, dataEntities)));
            dataStep(form, step, dataEntities);
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(key, dataEntities)));
        } catch (RuntimeException ex) {
            MemoryStore.restore(snapshot);
            MemoryStore.changed().retainAll(changedBefore);
            return failed(result, ex.getMessage());
        }
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(key, dataEntities)));
        if (!result.isSuccessPkIdsSet()) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject obj : dataEntities) {
                ids.add(obj.getPkValue());
            }
            result.setSuccessPkIds(ids);
        }
        result.setSuccess(result.getValidateResult().getAllErrorInfo().isEmpty());
        return result;
    }

    private static OperationResult failed(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    /** The operation's own data step: save, delete, enable and disable; other keys touch nothing. */
    private static void dataStep(String form, String type, DynamicObject[] dataEntities) {
        switch (type) {
            case "enable":
            case "disable":
                for (DynamicObject obj : dataEntities) {
                    obj.set("enable", "enable".equals(type) ? "1" : "0");
                }
                // fall through: the new state is saved
            case "save":
                for (DynamicObject obj : dataEntities) {
                    MemoryStore.save(form, obj);
                }
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject obj : dataEntities) {
                    ids.add(obj.getPkValue());
                }
                MemoryStore.delete(form, new QFilter[]{new QFilter("id", "in", ids)});
                break;
            default:
                break;
        }
    }

    /** A record from JSON: objects are references (or texts per locale), arrays of objects are entries. */
    public static DynamicObject toRecord(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(entity);
        json.forEach((k, v) -> obj.set(k, toValue(k, v)));
        return obj;
    }

    private static Object toValue(String key, Object v) {
        if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            if (!json.isEmpty() && json.keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}|GLang"))) {
                OrmLocaleValue locale = new OrmLocaleValue();
                json.forEach((k, text) -> locale.put(k, text == null ? null : String.valueOf(text)));
                return locale;
            }
            return toRecord(null, json);
        }
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            if (array.stream().allMatch(item -> item instanceof JSONObject)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(key);
                for (int i = 0; i < array.size(); i++) {
                    DynamicObject row = toRecord(key, array.getJSONObject(i));
                    if (!row.containsProperty("seq")) {
                        // the platform numbers entry rows 1, 2, ... where no seq is given
                        row.set("seq", i + 1);
                    }
                    rows.add(row);
                }
                return rows;
            }
            return new ArrayList<>(array);
        }
        if ("id".equals(key) && v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) v;
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse(text.length() == 10 ? text + " 00:00:00" : text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return v;
    }

    /**
     * The printed outcome: each error with its record, the cancel message, success ids, changed
     * rows, the provider's changed seals and the option variables that the operation set.
     */
    public static String report(OperationResult result, OperateOption option) {
        StringBuilder out = new StringBuilder();
        for (ValidationErrorInfo info : result.getValidateResult().getAllErrorInfo()) {
            out.append(info.getLevel() == ErrorLevel.FatalError ? "fatal" : "error").append(" [record ")
                    .append(info.getDataEntityIndex()).append(", id ").append(info.getPkValue()).append("] ")
                    .append(info.getMessage()).append('\n');
        }
        if (result.getMessage() != null) {
            out.append("message: ").append(result.getMessage()).append('\n');
        }
        out.append("success ids: ").append(result.getSuccessPkIds()).append('\n');
        for (String changed : MemoryStore.changed()) {
            int hash = changed.indexOf('#');
            DynamicObject row = MemoryStore.find(changed.substring(0, hash), changed.substring(hash + 1));
            out.append("stored ").append(changed.substring(0, hash)).append(' ').append(changed.substring(hash + 1)).append(": ")
                    .append(row == null ? "deleted" : JSON.toJSONString(toJson(row), SerializerFeature.WriteMapNullValue))
                    .append('\n');
        }
        for (String changed : SealServer.changed()) {
            int hash = changed.indexOf('#');
            Map<String, Object> seal = SealServer.seals(changed.substring(0, hash)).get(Long.valueOf(changed.substring(hash + 1)));
            out.append("provider seal ").append(changed.substring(0, hash)).append(' ').append(changed.substring(hash + 1))
                    .append(": ").append(seal == null ? "deleted" : JSON.toJSONString(seal)).append('\n');
        }
        option.getVariables().forEach((name, value) -> {
            if (!givenOptions.containsKey(name) || !Objects.equals(value, givenOptions.get(name))) {
                out.append("option ").append(name).append(": ").append(value).append('\n');
            }
        });
        return out.toString();
    }

    private static Object toJson(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) v).getValues().forEach((k, value) -> map.put(k, toJson(value)));
            return map;
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).stream().map(OperationService::toJson).collect(Collectors.toList());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) v);
        }
        return v;
    }
}
