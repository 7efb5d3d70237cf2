/*
 * Groups one page's CPU and memory report items, its single FPS item and its name.
 */
package com.qualefen.base.data;

import com.qualefen.base.report.ReportData;

import java.util.ArrayList;
import java.util.List;

public class Page {
    public List<ReportData> cpuItems = new ArrayList<>();
    public List<ReportData> memoryItems = new ArrayList<>();
    public ReportData fpsItem;
    public String pageName;
}
