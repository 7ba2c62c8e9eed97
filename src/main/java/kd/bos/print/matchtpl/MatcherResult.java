/*
 * Holds a template-matching outcome: the templates each bill pk matched, the pks each template
 * received, the pks left unmatched, and the level at which matching ended. The default map and set
 * instances keep insertion order.
 */
package kd.bos.print.matchtpl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 模板匹配结果：按单据与按模板的映射
 */
public class MatcherResult {
    private int endMatchLevel;
    private Map<Object, Set<MatcherTpl>> pkTplMap = new LinkedHashMap<>(16);
    /**
     * Keys rely on MatcherTpl comparing by template id and type, so equal pairs share one entry.
     */
    private Map<MatcherTpl, Set<Object>> tplPkMap = new LinkedHashMap<>(16);
    private Set<Object> unMatchPkIdSet = new LinkedHashSet<>(16);

    public int getEndMatchLevel() {
        return endMatchLevel;
    }

    public void setEndMatchLevel(int endMatchLevel) {
        this.endMatchLevel = endMatchLevel;
    }

    public Map<Object, Set<MatcherTpl>> getPkTplMap() {
        return pkTplMap;
    }

    public void setPkTplMap(Map<Object, Set<MatcherTpl>> pkTplMap) {
        this.pkTplMap = pkTplMap;
    }

    public Map<MatcherTpl, Set<Object>> getTplPkMap() {
        return tplPkMap;
    }

    public void setTplPkMap(Map<MatcherTpl, Set<Object>> tplPkMap) {
        this.tplPkMap = tplPkMap;
    }

    public Set<Object> getUnMatchPkIdSet() {
        return unMatchPkIdSet;
    }

    public void setUnMatchPkIdSet(Set<Object> unMatchPkIdSet) {
        this.unMatchPkIdSet = unMatchPkIdSet;
    }
}
