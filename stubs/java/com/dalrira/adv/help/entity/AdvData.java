package com.dalrira.adv.help.entity;

// Stand-in for the host ad SDK's ad: its source, placement and media ids.
public class AdvData {
    public String sid;
    public String pid;
    public int mid;
}
