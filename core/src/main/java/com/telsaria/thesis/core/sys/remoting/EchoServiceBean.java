/*
 * Returns each message unchanged, as a managed bean registered under the thesis_EchoService name.
 */
package com.telsaria.thesis.core.sys.remoting;

import com.telsaria.thesis.core.remoting.EchoService;

import javax.annotation.ManagedBean;

@ManagedBean("thesis_EchoService")
public class EchoServiceBean implements EchoService {

    @Override
    public String echo(String msg) {
        return msg;
    }
}
