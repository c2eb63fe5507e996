/*
 * Builds the HTML fragments of the control panel as plain strings that a page handler joins in
 * order: a header that opens the document and body, one or more menus, page content, then a footer
 * that closes body and html. Every menu builder follows one pattern: each link starts as a plain
 * list item, and the switch on the selected key swaps at most one of them for a bold version. The
 * items are then appended in a fixed order inside a ul followed by an hr. All methods are static
 * and keep no state, so each call returns a fresh string.
 */
package com.nordara.storm.cpanel.builder;

public class CPanelBuilder {

    /**
     * Returns the opening part of a page, from the doctype through the opening body tag, with the
     * given title, the shared styles, the font links and the player script. The body and html
     * elements are left open, so the result only forms a full document once buildFooter or
     * buildDefaultFooter is appended after the page content.
     */
    public static String buildHeader(String title) {
        String output = "";
        output += "<!DOCTYPE html>";
        output += "<html lang=\"en\">";
        output += "  <head>";
        output += "     <title>"+title+"</title>";
        output += "     <style>";
        // The monospace font named here is loaded by the stylesheet link further down; until it
        // loads the browser uses its default monospace font.
        output += "         body {font-family: 'IBM Plex Mono', monospace;font-size: 12px}";
        output += "         ul {overflow-x: hidden; width: 100%;padding: 0; margin: 0}";
        output += "         li {display:inline-block; }";
        output += "         table {padding: 1; border-collapse: collapse;}";
        output += "         td, th {border: 1px solid;padding: 10px; margin: 0;}";
        // The red and green classes are for page content to mark state by colour; no markup built
        // in this class uses them.
        output += "         .red {color: red;}";
        output += "         .green {color: green;}";
        output += "         select {width:145px}";
        output += "     </style>";
        output += "     <link rel=\"preconnect\" href=\"https://fonts.googleapis.com\">";
        output += "     <link rel=\"preconnect\" href=\"https://fonts.gstatic.com\" crossorigin>";
        output += "     <link href=\"https://fonts.googleapis.com/css2?family=IBM+Plex+Mono:wght@400;600&display=swap\" rel=\"stylesheet\">";
        output += "     <script src=\"https://cdn-scripts.media.example/player/4-latest.min.js\"></script>\n";
        output += "  </head>";
        output += "  <body>";

        return output;
    }

    /**
     * Builds the applications sub-menu. Passing "info" or "list" bolds one link, and any other
     * value leaves both plain. A null value throws NullPointerException, because a switch on a
     * String dereferences it.
     */
    public static String buildAppMenu(String selected) {
        String infoMenu = " <li><a href=\"/cpanel/applications\">[Info]</a></li>";
        String appListMenu = " <li><a href=\"/cpanel/applications/app-list\">[Application-List]</a></li>";
        switch(selected) {
            case "info":
                infoMenu = " <li><strong><a href=\"/cpanel/applications\">[Info]</a></strong></li>";
                break;
            case "list":
                appListMenu = " <li><strong><a href=\"/cpanel/applications/app-list\">[Application-List]</a></strong></li>";
                break;
        }

        String output = "";
        output += "<ul>";
        output += infoMenu;
        output += appListMenu;
        output += "</ul>";
        output += "<hr>";

        return output;
    }

    /**
     * Builds the cluster sub-menu with three links. Its keys are "info", "app-list" and
     * "stream-list", which differ from the "list" key of buildAppMenu, so "app-list" bolds the
     * second item here while "list" bolds nothing.
     */
    public static String buildMotherMenu(String selected) {
        String infoMenu = " <li><a href=\"/cpanel/cluster\">[Info]</a></li>";
        String appListMenu = " <li><a href=\"/cpanel/cluster/app-list\">[Application-List]</a></li>";
        String streamListMenu = " <li><a href=\"/cpanel/cluster/stream-list\">[Stream-List]</a></li>";
        switch(selected) {
            case "info":
                infoMenu = " <li><strong><a href=\"/cpanel/cluster\">[Info]</a></strong></li>";
                break;
            case "app-list":
                appListMenu = " <li><strong><a href=\"/cpanel/cluster/app-list\">[Application-List]</a></strong></li>";
                break;
            case "stream-list":
                streamListMenu = " <li><strong><a href=\"/cpanel/cluster/stream-list\">[Stream-List]</a></strong></li>";
                break;
        }

        String output = "";
        output += "<ul>";
        output += infoMenu;
        output += appListMenu;
        output += streamListMenu;
        output += "</ul>";
        output += "<hr>";

        return output;
    }

    /**
     * Builds the top navigation: a fixed row of seven section links, a refresh selector floated
     * right, and the inline script that drives it. The keys are short names such as "load" for
     * server load and "cluster" for the cluster manager rather than URL paths, and an unknown key
     * bolds nothing.
     */
    public static String buildNavMenu(String selected) {
        String homeMenu = " <li><a href=\"/cpanel\">[Home]</a></li>";
        String serverLoadMenu = " <li><a href=\"/cpanel/server-load\">[Server Load]</a></li>";
        String confMenu = " <li><a href=\"/cpanel/configuration\">[Configuration]</a></li>";
        String appMenu = " <li><a href=\"/cpanel/applications\">[Applications]</a></li>";
        String motherMenu = " <li><a href=\"/cpanel/cluster\">[ClusterManager]</a></li>";
        String transcodingMenu = " <li><a href=\"/cpanel/transcoding\">[Transcoding]</a></li>";
        String licenseMenu = " <li><a href=\"/cpanel/license\">[License]</a></li>";

        switch(selected) {
            case "home":
                homeMenu = " <li><strong><a href=\"/cpanel\">[Home]</a></strong></li>";
                break;
            case "load":
                serverLoadMenu = " <li><strong><a href=\"/cpanel/server-load\">[Server Load]</a></strong></li>";
                break;
            case "cluster":
                motherMenu = " <li><strong><a href=\"/cpanel/cluster\">[ClusterManager]</a></strong></li>";
                break;
            case "configuration":
                confMenu = " <li><strong><a href=\"/cpanel/configuration\">[Configuration]</a></strong></li>";
                break;
            case "applications":
                appMenu = " <li><strong><a href=\"/cpanel/applications\">[Applications]</a></strong></li>";
                break;
            case "transcoding":
                transcodingMenu = " <li><strong><a href=\"/cpanel/transcoding\">[Transcoding]</a></strong></li>";
                break;
            case "license":
                licenseMenu = " <li><strong><a href=\"/cpanel/license\">[License]</a></strong></li>";
                break;
        }

        String output = "";
        output += "<ul>";
        output += "<li>Menu:</li>";
        output += homeMenu;
        output += serverLoadMenu;
        output += confMenu;
        output += appMenu;
        output += motherMenu;
        output += transcodingMenu;
        output += licenseMenu;
        // Option values are seconds or the literal "never"; the script multiplies a numeric value
        // by 1000 for the reload timer and sets no timer for "never". The script finds this
        // element by the id refreshSelect, so that id must stay unique on the page.
        output += "<select style=\"float:right\" id=\"refreshSelect\" onchange=\"setRefreshRate(this.value)\">\n" +
                "    <option value=\"5\">Refresh: 5 sec</option>\n" +
                "    <option value=\"10\">Refresh: 10 sec</option>\n" +
                "    <option value=\"30\">Refresh: 30 sec</option>\n" +
                "    <option value=\"never\">Refresh never</option>\n" +
                "</select>";
        output += "</ul>";
        // The refresh choice persists through a cookie: picking an option stores refreshRate for
        // seven days on path /, so it applies to every panel page, and schedules a full reload. On
        // each load initializeRefreshSetting reads the cookie back, restores the selector and
        // schedules the next reload, so choosing 10 keeps reloading the page every 10000 ms until
        // "never" is picked. With no cookie the selector shows "never" and no timer runs.
        // clearTimeout before each new timer keeps only one reload pending.
        output += "   <script>\n" +
                "        function setCookie(name, value, days) {\n" +
                "            var expires = \"\";\n" +
                "            if (days) {\n" +
                "                var date = new Date();\n" +
                "                date.setTime(date.getTime() + (days*24*60*60*1000));\n" +
                "                expires = \"; expires=\" + date.toUTCString();\n" +
                "            }\n" +
                "            document.cookie = name + \"=\" + (value || \"\")  + expires + \"; path=/\";\n" +
                "        }\n" +
                "\n" +
                "        function getCookie(name) {\n" +
                "            var nameEQ = name + \"=\";\n" +
                "            var ca = document.cookie.split(\';\');\n" +
                "            for(var i=0;i < ca.length;i++) {\n" +
                "                var c = ca[i];\n" +
                "                while (c.charAt(0)==\' \') c = c.substring(1,c.length);\n" +
                "                if (c.indexOf(nameEQ) == 0) return c.substring(nameEQ.length,c.length);\n" +
                "            }\n" +
                "            return null;\n" +
                "        }\n" +
                "\n" +
                "        function initializeRefreshSetting() {\n" +
                "            var refreshRate = getCookie(\"refreshRate\");\n" +
                "            if(refreshRate) {\n" +
                "                document.getElementById(\"refreshSelect\").value = refreshRate;\n" +
                "                setRefreshRate(refreshRate);\n" +
                "            } else {\n" +
                "                document.getElementById(\"refreshSelect\").value = \"never\";\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        var refreshTimer = null;\n" +
                "\n" +
                "        function setRefreshRate(rate) {\n" +
                "            setCookie(\"refreshRate\", rate, 7); // Zapisz wybór do cookie na 7 dni\n" +
                "            clearTimeout(refreshTimer);\n" +
                "            if(rate !== \"never\") {\n" +
                "                refreshTimer = setTimeout(function() {\n" +
                "                    window.location.reload();\n" +
                "                }, rate * 1000); // Ustawienie odświeżania\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        window.onload = initializeRefreshSetting; // Inicjalizuj przy ładowaniu strony\n" +
                "    </script>";
        output += "<hr>";

        return output;
    }

    /**
     * Builds the per-stream sub-menu, where every link has the form
     * /cpanel/applications/{appName}/streams/{streamName} plus a suffix, with both names
     * concatenated as given. The keys are "info", "metadata", "timerange", "connections", "push"
     * and "preview".
     */
    public static String buildVideoStreamMenu(String appName, String streamName, String selected) {
        String infoMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"\">[Info]</a></li>";
        String metadataMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/metadata\">[Metadata]</a></li>";
        String timerangeMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/timerange\">[TimeRange]</a></li>";
        String connectionsMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/connections\">[Connections]</a></li>";
        String pushMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/push\">[Push stream]</a></li>";
        String previewMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/preview\">[Preview]</a></li>";

        switch(selected) {
            case "info":
                infoMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"\">[Info]</a></strong></li>";
                break;
            case "metadata":
                metadataMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/metadata\">[Metadata]</a></strong></li>";
                break;
            case "timerange":
                timerangeMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/timerange\">[TimeRange]</a></strong></li>";
                break;
            case "connections":
                connectionsMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/connections\">[Connections]</a></strong></li>";
                break;
            case "push":
                pushMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/push\">[Push stream]</a></strong></li>";
                break;
            case "preview":
                previewMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/preview\">[Preview]</a></strong></li>";
                break;
        }

        String output = "";
        output += "<ul>";
        output += " <li>Menu:</li>";
        output += infoMenu;
        output += metadataMenu;
        output += timerangeMenu;
        // Preview is emitted before Connections and Push, so the visible order differs from the
        // declaration order above.
        output += previewMenu;
        output += connectionsMenu;
        output += pushMenu;
        output += "</ul>";
        output += "<hr>";

        return output;
    }

    /**
     * Closes the body and html elements opened by buildHeader, after a product line with no links.
     */
    public static String buildFooter() {
        String output = "";
        output += "     <p>Storm Streaming Server - 2.4</p>";
        output += "  </body>";
        output += "</html>";

        return output;
    }

    /**
     * Same closing as buildFooter, but the product line also links back to the panel home at
     * /cpanel.
     */
    public static String buildDefaultFooter() {
        String output = "";
        output += "     <p>Storm Streaming Server - 2.4 :: <a href=\"/cpanel\">[Control Panel]</a></p>";
        output += "  </body>";
        output += "</html>";

        return output;
    }
    
}
