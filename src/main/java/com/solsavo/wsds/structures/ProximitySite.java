/*
 * Plain holder for a site's id, name, ip and a string map; the constructor keeps a reference to
 * the given map rather than copying it.
 */
package com.solsavo.wsds.structures;

import java.util.Map;

public class ProximitySite
{
    public String id;
    public String name;
    public String ip;
    public Map<String, String> sites;

    public ProximitySite(String id, String name, String ip, Map<String, String> sites)
    {
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.sites = sites;
    }

}
