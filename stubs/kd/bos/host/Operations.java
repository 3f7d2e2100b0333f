/* Stand-in of the Kingdee Cosmic platform (kd.bos): the operation pipeline. For the plug-ins and validators registered on
 * the entity and key, in order: onPreparePropertys, onAddValidators, each validator (an entity with an error leaves the
 * operation), beforeExecuteOperationTransaction, beginOperationTransaction, the key's standard action,
 * endOperationTransaction, afterExecuteOperationTransaction. An exception inside the transaction rolls the store back;
 * one from a validator fails the entities it was given; one after the transaction leaves what was committed. Each is
 * reported as the operation's error. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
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
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        if (option == null) {
            option = OperateOption.create();
        }
        Registry.options(entity, opKey).forEach(option::setVariableValue);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : Registry.classes("op", entity, opKey)) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Registry.newInstance(cls);
            plugin.initialize(EntityMetadataCache.getDataEntityType(entity), opKey, option, result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            valid.add(new ExtendedDataEntity(objects[i], i, 0));
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(valid.toArray(new ExtendedDataEntity[0]));
        plugins.forEach(p -> p.onAddValidators(addValidators));
        List<AbstractValidator> validators = new ArrayList<>(addValidators.getValidators());
        for (String cls : Registry.classes("validator", entity, opKey)) {
            validators.add((AbstractValidator) Registry.newInstance(cls));
        }
        for (AbstractValidator validator : validators) {
            if (valid.isEmpty()) {
                break;
            }
            validator.setEntityKey(entity);
            validator.setOperateKey(opKey);
            validator.setOperationName(opKey);
            validator.setOption(option);
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            try {
                validator.validate();
            } catch (RuntimeException e) {
                report(result, e);
                valid.clear();
                break;
            }
            Set<Object> failed = new HashSet<>();
            for (ValidationErrorInfo info : validator.getMessages()) {
                result.addValidateInfo(info);
                if (info.getLevel() == ErrorLevel.Error) {
                    failed.add(info.getDataEntityIndex());
                }
            }
            valid.removeIf(d -> failed.contains(d.getDataEntityIndex()));
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] data = new DynamicObject[valid.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = valid.get(i).getDataEntity();
        }
        Map<String, LinkedHashMap<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    fail(result, before.getCancelMessage());
                    return result;
                }
            }
            data = before.getDataEntities();
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            data = begin.getDataEntities();
            standardAction(opKey, data);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            report(result, e);
            return result;
        }
        for (DynamicObject obj : data) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, data);
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            // committed: the saved records and success ids stay, the operation reports the failure
            report(result, e);
        }
        return result;
    }

    /** An exception as the operation's error; the stack trace of one that is not a business exception to stderr. */
    private static void report(OperationResult result, RuntimeException e) {
        fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
        if (!(e instanceof KDBizException)) {
            e.printStackTrace();
        }
    }

    private static void fail(OperationResult result, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
        info.setMessage(message);
        result.addErrorInfo(info);
        result.setMessage(message);
    }

    private static void standardAction(String opKey, DynamicObject[] data) {
        switch (opKey) {
            case "save":
                // a bill (a record whose type has billno or billstatus) saved without a status is stored in A, the form's default
                for (DynamicObject obj : data) {
                    boolean bill = obj.containsProperty("billno") || obj.containsProperty("billstatus");
                    if (bill && StringUtils.isBlank(obj.getString("billstatus"))) {
                        obj.set("billstatus", "A");
                    }
                }
                break;
            case "submit":
                setStatus(data, "B");
                break;
            case "audit":
                setStatus(data, "C");
                for (DynamicObject obj : data) {
                    if (obj.containsProperty("auditor")) {
                        obj.set("auditor", RequestContext.get().getCurrUserId());
                    }
                    if (obj.containsProperty("auditdate")) {
                        obj.set("auditdate", new Date());
                    }
                }
                break;
            case "unsubmit":
            case "unaudit":
                setStatus(data, "A");
                break;
            case "delete":
                for (DynamicObject obj : data) {
                    Store.remove(obj.getDataEntityType().getName(), obj.getPkValue());
                }
                return;
            case "enable":
            case "disable":
                for (DynamicObject obj : data) {
                    obj.set("enable", "enable".equals(opKey) ? "1" : "0");
                }
                break;
            default:
                return;
        }
        for (DynamicObject obj : data) {
            Store.put(obj);
        }
    }

    private static void setStatus(DynamicObject[] data, String status) {
        for (DynamicObject obj : data) {
            boolean baseData = obj.containsProperty("status") && !obj.containsProperty("billstatus");
            obj.set(baseData ? "status" : "billstatus", status);
        }
    }
}
