package com.dalrira.adv.help;

// Stand-in for the host ad SDK's ad type: the media id (MID) of an ad group.
public class AdvType {
    private final int mid;

    public AdvType(int mid) {
        this.mid = mid;
    }

    public int getMid() {
        return mid;
    }
}
