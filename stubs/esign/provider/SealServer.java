// Stand-in for the e-sign provider's server, which is not on these machines: it keeps seals per
// open corp id, gives new seal ids, changes status and deletes, and answers a failure with a
// message for a corporation or seal it does not hold.
package esign.provider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SealServer {
    private static final Map<String, Map<Long, Map<String, Object>>> CORPS = new HashMap<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();
    private static long nextSealId = 5_000_001L;

    private SealServer() {
    }

    /** The corporations the provider holds, each with the ids of its seals. */
    public static void reset(Map<String, Object> corps) {
        CORPS.clear();
        CHANGED.clear();
        corps.forEach((corp, sealIds) -> {
            Map<Long, Map<String, Object>> seals = new LinkedHashMap<>();
            ((Iterable<?>) sealIds).forEach(id -> seals.put(Long.valueOf(String.valueOf(id)), new HashMap<>()));
            CORPS.put(corp, seals);
        });
    }

    public static Map<Long, Map<String, Object>> seals(String openCorpId) {
        return CORPS.get(openCorpId);
    }

    /** "openCorpId#sealId" of every seal created, changed or deleted since the last reset. */
    public static Set<String> changed() {
        return CHANGED;
    }

    private static Map<String, Object> success(String openCorpId, long sealId) {
        CHANGED.add(openCorpId + "#" + sealId);
        return reply("100000", "success", sealId);
    }

    private static Map<String, Object> reply(String code, String msg, Object data) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    /** code "100000" is success; the seal for an existing id, or the corporation, else a failure. */
    private static Map<String, Object> find(String openCorpId, Long sealId) {
        Map<Long, Map<String, Object>> seals = CORPS.get(openCorpId);
        if (seals == null) {
            return reply("210002", "企业不存在：" + openCorpId, null);
        }
        if (sealId != null && !seals.containsKey(sealId)) {
            return reply("210003", "印章不存在：" + sealId, null);
        }
        return null;
    }

    public static Map<String, Object> createSeal(String openCorpId, String sealName, String sealType, String picUrl) {
        Map<String, Object> fail = find(openCorpId, null);
        if (fail != null) {
            return fail;
        }
        Map<String, Object> seal = new HashMap<>();
        seal.put("sealName", sealName);
        seal.put("sealType", sealType);
        seal.put("picUrl", picUrl);
        seal.put("status", "enable");
        long sealId = nextSealId++;
        CORPS.get(openCorpId).put(sealId, seal);
        return success(openCorpId, sealId);
    }

    public static Map<String, Object> modifySeal(String openCorpId, Long sealId, String sealName) {
        Map<String, Object> fail = find(openCorpId, sealId);
        if (fail != null) {
            return fail;
        }
        CORPS.get(openCorpId).get(sealId).put("sealName", sealName);
        return success(openCorpId, sealId);
    }

    public static Map<String, Object> setSealStatus(String openCorpId, Long sealId, String status) {
        Map<String, Object> fail = find(openCorpId, sealId);
        if (fail != null) {
            return fail;
        }
        CORPS.get(openCorpId).get(sealId).put("status", status);
        return success(openCorpId, sealId);
    }

    public static Map<String, Object> deleteSeal(String openCorpId, Long sealId) {
        Map<String, Object> fail = find(openCorpId, sealId);
        if (fail != null) {
            return fail;
        }
        CORPS.get(openCorpId).remove(sealId);
        return success(openCorpId, sealId);
    }
}
