/*
 * Holds one eagerly created instance, which only same-package code can reach through getInstance.
 */
package me.welletec.whatswebbycreasoft.service;

public class BAConnectorAPI {

    private static final BAConnectorAPI ourInstance = new BAConnectorAPI();

    static BAConnectorAPI getInstance() {
        return ourInstance;
    }

    private BAConnectorAPI() {
    }

}
