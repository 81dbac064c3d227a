/*
 * Marks each quote's price direction against the previous batch kept in MyApplication, and keeps
 * that snapshot current. markUpDown compares bids by id in one of three maps chosen by FID and
 * writes "1", "0" or "-1" into each NoInfo. keepDayUpDown and keepNightUpDown stop a flat "0" from
 * hiding the earlier direction, using per-type day and night maps. Each call replaces the stored
 * map with the new batch, so the next call compares against it; the first call for a map only
 * stores it.
 */
package com.galrarel.androidtrade.util;

import android.content.Context;

import com.galrarel.androidtrade.bean.NoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinallyList {
    public MyApplication appUtil;
    public Context context;
    public CheckByPattern checkByPattern = new CheckByPattern();

    public FinallyList(Context context) {
        this.context = context;
        appUtil = (MyApplication) context.getApplicationContext();
    }

    public List<NoInfo> markUpDown(List<NoInfo> infos, Integer FID) {
        Map<Integer, NoInfo> map = new HashMap<>();
        Map<Integer, NoInfo> lastMap = null;
        List<NoInfo> list = new ArrayList<>();
        float currentFloat;
        float lastFloat;
        int id;
        try {
            // FID 1, 2 and 3 select the gold, US and cross maps. Any other value leaves lastMap
            // null, which takes the first-call branch and then stores nothing.
            switch (FID) {
                case 1:
                    lastMap = appUtil.getGoldMap();
                    break;
                case 2:
                    lastMap = appUtil.getUSMap();

                    break;
                case 3:
                    lastMap = appUtil.getCrossMap();
                    break;
                default:     //理论不存在该状况
                    break;
            }

            if (lastMap != null) {
                for (int index = 0; index < infos.size(); index++) {
                    NoInfo current = infos.get(index);
                    String updown = "-1";
                    id = current.getId();
                    // Each incoming id is expected in the previous batch. If one is absent, the
                    // next line throws, the catch prints the trace, and the method returns the
                    // list built so far without updating the stored map.
                    NoInfo last = lastMap.get(id);
                    currentFloat = checkByPattern.ConvertToFloat(current.getBid());
                    lastFloat = checkByPattern.ConvertToFloat(last.getBid());
                    // A previous bid of 1.20 and a current bid of 1.25 give "1"; a drop to 1.15
                    // gives "-1".
                    if (currentFloat > lastFloat) {
                        updown = "1";
                        current.setUpDown(updown);
                    } else if (currentFloat == lastFloat) {
                        updown = "0";
                        current.setUpDown(updown);
                    } else if (currentFloat < lastFloat) {
                        updown = "-1";
                        current.setUpDown(updown);
                    }

                    // Duplicate ids appear twice in the returned list, but only the later one is
                    // kept in the new map.
                    list.add(current);
                    //运用put新值替换旧值
                    map.put(id, current);
                }
                switch (FID) {
                    case 1:
                        appUtil.setGoldMap(map);
                        break;
                    case 2:
                        appUtil.setUSMap(map);
                        break;
                    case 3:
                        appUtil.setCrossMap(map);
                        break;
                    default:     //理论不存在该状况
                        break;
                }
                // The stored map holds the same NoInfo objects that are returned, so later changes
                // to them also change the snapshot.
                infos = list;
            } else {
                Map<Integer, NoInfo> noneMap = new HashMap<>();
                for (int i = 0; i < infos.size(); i++) {
                    NoInfo current = infos.get(i);
                    id = current.getId();
                    noneMap.put(id, current);
                }
                switch (FID) {
                    case 1:
                        appUtil.setGoldMap(noneMap);
                        break;
                    case 2:
                        appUtil.setUSMap(noneMap);
                        break;
                    case 3:
                        appUtil.setCrossMap(noneMap);
                        break;
                    default:     //理论不存在该状况
                        break;
                }
            } // 存数据if结束
            // In the first-call branch, infos is returned as passed, with no direction set.
            list = infos;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return list;
    }

    public List<NoInfo> keepDayUpDown(List<NoInfo> infos) {
        // Map - 白天 和 List
        Map<String, NoInfo> lastMap = appUtil.getDayMap();
        Map<String, NoInfo> map = new HashMap<>();
        String nameType;
        List<NoInfo> list = new ArrayList<>();
        try {

            if (lastMap != null) {
                for (int i = 0; i < infos.size(); i++) {
                    NoInfo current = infos.get(i);

                    // Only "0" is replaced, taking the direction stored for the same type. A type
                    // absent from the previous map, or a null upDown, throws here; the catch
                    // prints it and the partly built list is returned without updating the day
                    // map.
                    if (current.getUpDown().equals("0")) {
                        String lastUpDown = lastMap.get(current.getType()).getUpDown();
                        current.setUpDown(lastUpDown);
                    }
                    list.add(current);
                    //运用put新值替换旧值
                    nameType = current.getType();
                    // The stored entry carries the copied direction, so a run of flat batches
                    // keeps repeating the last direction seen before them.
                    map.put(nameType, current);
                }
                appUtil.setDayMap(map);
                infos = list;
            } else {
                for (int i = 0; i < infos.size(); i++) {
                    NoInfo current = infos.get(i);
                    nameType = current.getType();
                    map.put(nameType, current);
                }
                appUtil.setDayMap(map);
            }
            list = infos;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same rules as keepDayUpDown, using the night map.
     */
    public List<NoInfo> keepNightUpDown(List<NoInfo> infos) {
        // Map - 黑夜 和 List
        Map<String, NoInfo> lastMap = appUtil.getNightMap();
        // Keyed by type like the day map but kept apart from it, so day and night lists never
        // borrow each other's directions.
        Map<String, NoInfo> map = new HashMap<>();
        String nameType;
        List<NoInfo> list = new ArrayList<>();
        try {
            if (lastMap != null) {
                for (int i = 0; i < infos.size(); i++) {
                    NoInfo current = infos.get(i);

                    if (current.getUpDown().equals("0")) {
                        String lastUpDown = lastMap.get(current.getType()).getUpDown();
                        current.setUpDown(lastUpDown);
                    }
                    list.add(current);
                    //运用put新值替换旧值
                    nameType = current.getType();
                    map.put(nameType, current);
                }
                appUtil.setNightMap(map);
                infos = list;
            } else {
                for (int i = 0; i < infos.size(); i++) {
                    NoInfo current = infos.get(i);
                    nameType = current.getType();
                    map.put(nameType, current);
                }
                appUtil.setNightMap(map);
            }
            list = infos;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

}
