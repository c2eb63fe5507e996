/*
 * Reads the StreamingClusterSettings element: the cluster managers listed under SupervisorList and
 * optional peer access host, port and SSL flag. All parsing happens once in the constructor, and
 * getters return the stored array and fields. When the element is absent, the manager list is
 * empty and the peer fields keep their defaults.
 */
package com.nordara.storm.configs.app;

import com.nordara.storm.utilities.XMLParser;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Streaming cluster settings
 * clusterConnectionData -> Connection data to access cluster managers ( Can be multiple )
 * peerHost -> Peer access host
 * peerPort -> Peer access port
 * peerIsSS -> Is Peer access secure ( i.e., using SSL )
 */
public class StreamingClusterSettings {
    /**
     * Set true once at least one ClusterManager entry is parsed; neither this flag nor
     * hasPeerAccess has a getter here.
     */
    private boolean valid = false;
    private ClusterConnectionData[] clusterConnectionDataList;
    private String peerHost;
    private int peerPort;
    private boolean peerIsSS = false;
    private boolean hasPeerAccess = false;

    public StreamingClusterSettings(NodeList node){
        Node clusterNode = XMLParser.getNode("StreamingClusterSettings", node);
        Vector<ClusterConnectionData> motherList = new Vector<>();
        if(clusterNode != null) {
            // check cluster settings
            Node listNode = XMLParser.getNode("SupervisorList", clusterNode.getChildNodes());
            for(int i = 0; i < listNode.getChildNodes().getLength(); i++){
                // Only children named ClusterManager count, so whitespace text nodes and other
                // elements are skipped. Each entry needs host, port and isSSL attributes plus
                // Secret and Priority children. Port and priority must be integers, and isSSL is
                // true only for "true" in any case. Entries keep document order, and priority is
                // stored without sorting.
                if(listNode.getChildNodes().item(i).getNodeName().equals("ClusterManager")){
                    valid = true;
                    String host = String.valueOf(XMLParser.getNodeAttr("host", listNode.getChildNodes().item(i)));
                    int port = Integer.valueOf(XMLParser.getNodeAttr("port", listNode.getChildNodes().item(i)));
                    boolean isSSL = XMLParser.getNodeAttr("isSSL", listNode.getChildNodes().item(i)).equalsIgnoreCase("true");
                    String secret = XMLParser.getNodeValue("Secret", listNode.getChildNodes().item(i).getChildNodes());
                    int priority = Integer.valueOf(XMLParser.getNodeValue("Priority", listNode.getChildNodes().item(i).getChildNodes()));
                    motherList.add(new ClusterConnectionData(host, port, isSSL, priority, secret));
                }
            }
            // check peering settings
            Node peerNode = XMLParser.getNode("PeerAccessSettings", clusterNode.getChildNodes());
            // Peer access is optional; without it peerHost stays null, peerPort 0 and SSL false.
            if(peerNode != null){
                hasPeerAccess = true;
                peerHost = XMLParser.getNodeAttr("host", peerNode);
                peerPort = Integer.valueOf(XMLParser.getNodeAttr("port", peerNode));
                peerIsSS = XMLParser.getNodeAttr("isSSL", peerNode).equalsIgnoreCase("true");
            }
        }
        // Copies the vector into an array sized to it, so with no managers the getter returns an
        // empty array, never null.
        clusterConnectionDataList = new ClusterConnectionData[motherList.size()];
        for(int i = 0; i < motherList.size(); i++){
            clusterConnectionDataList[i] = motherList.get(i);
        }
    }

    public ClusterConnectionData[] getClusterManagerUnitList(){
        return clusterConnectionDataList;
    }

    public String getPeerHost(){
        return peerHost;
    }

    public int getPeerPort(){
        return peerPort;
    }

    public boolean getIfPeerSSL(){
        return peerIsSS;
    }
}
