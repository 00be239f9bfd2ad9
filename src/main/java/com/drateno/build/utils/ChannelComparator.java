/*
 * Orders channels by their "name(code)" label, so channels with the same name fall back to
 * ordering by code.
 */
package com.drateno.build.utils;

import com.drateno.build.entry.PublishChannelEntry;

import java.util.Comparator;

/**
 * 按列表里显示的名称排序。
 */
public class ChannelComparator implements Comparator<PublishChannelEntry> {

    @Override
    public int compare(PublishChannelEntry o1, PublishChannelEntry o2) {
        return o1.toString().compareTo(o2.toString());
    }
}
