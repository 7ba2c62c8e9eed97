/*
 * Collects the outcome of a template match: the level at which matching ended, the matched print
 * jobs, bill ids left unmatched, unused template ids, template ids kept and hidden by filtering,
 * and an error text. The first four collections have setters that replace them. The filter sets
 * and the error builder have only getters, so callers fill them in place through the returned
 * objects.
 */
package kd.bos.print.matchtpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.print.PrintJob;

/**
 * 模板匹配结果
 */
public class TplMatcherResult {
    /**
     * 结束匹配的级别：0 未匹配，1 打印条件，2 用户打印设置，3 打印方案，4 应用默认
     */
    private int endMatchLevel = 0;
    private List<PrintJob> matchPrintJob = new ArrayList<>(10);
    private List<Object> unMatchBillIds = new ArrayList<>(10);
    private List<String> unUseTempIds = new ArrayList<>(10);
    /**
     * A LinkedHashSet keeps ids in the order they were added and stores a repeated id once, unlike
     * the ArrayList fields.
     */
    private Set<String> matchFilterTemplateId = new LinkedHashSet<>(10);
    private List<String> invisibleFilterTemplateId = new ArrayList<>(10);
    /**
     * Starts empty, so an empty length means no error text was appended.
     */
    private StringBuilder errorMsg = new StringBuilder();

    public int getEndMatchLevel() {
        return endMatchLevel;
    }

    public void setEndMatchLevel(int endMatchLevel) {
        this.endMatchLevel = endMatchLevel;
    }

    public List<PrintJob> getMatchPrintJob() {
        return matchPrintJob;
    }

    public void setMatchPrintJob(List<PrintJob> matchPrintJob) {
        this.matchPrintJob = matchPrintJob;
    }

    public List<Object> getUnMatchBillIds() {
        return unMatchBillIds;
    }

    public void setUnMatchBillIds(List<Object> unMatchBillIds) {
        this.unMatchBillIds = unMatchBillIds;
    }

    public List<String> getUnUseTempIds() {
        return unUseTempIds;
    }

    public void setUnUseTempIds(List<String> unUseTempIds) {
        this.unUseTempIds = unUseTempIds;
    }

    public Set<String> getMatchFilterTemplateId() {
        return matchFilterTemplateId;
    }

    public List<String> getInvisibleFilterTemplateId() {
        return invisibleFilterTemplateId;
    }

    public StringBuilder getErrorMsg() {
        return errorMsg;
    }
}
