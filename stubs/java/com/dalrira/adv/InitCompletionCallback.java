package com.dalrira.adv;

// Stand-in for the host ad SDK's callback, called once the plug-in's init is done.
public interface InitCompletionCallback {
    void onInitComplete();
}
