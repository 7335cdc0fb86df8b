package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A parser for the xml responses of the sign-me api.
 */
public class SignMeResponseParser {

    @NotNull
    private String responseName;

    @NotNull
    private XmlNode responseNode;

    public SignMeResponseParser(@NotNull String responseName, @NotNull XmlNode responseNode) {
        this.responseName = Objects.requireNonNull(responseName, "Response name is null in sign-me response parser.");
        this.responseNode = Objects.requireNonNull(responseNode, "Response node is null in sign-me response parser.");
    }
    
    /**
     * Tries to get the node value of the deep child node, specified by the node path.
     * The last node name in this path specifies the returned node's name.
     * 
     * @param nodePath Parameter names, which are the successive child 
     * nodes names to traverse.
     * @return The node value as string.
     * @throws SignMeResponseException Parse of the response failed.
     */
    public String getNodeValueByPath(@NotNull String...nodePath) throws SignMeResponseException {
        // Returns null as soon as any step of the path is missing; only parse errors throw.
        Objects.requireNonNull(nodePath, "Cannot get node value. NodeNames are null.");
        XmlNode node = this.responseNode;
        for (String nodeName : nodePath) {
            try {
                node =  this.findChildNode(node, nodeName);
                if (node == null) {
                    return null;
                }
            } catch (ParseException e) {
                throw new SignMeResponseException("Cannot traverse response node using " +  Arrays.toString(nodePath) + ": " + e.getMessage(), e);
            }
        }
        // An empty path returns the text of the response node itself.
        return node.getText();
    }

    public String getOptionalNodeValue(@NotNull String nodeName) throws SignMeResponseException {
        Objects.requireNonNull(nodeName, "Cannot get node value. NodeName is null.");
        XmlNode node = this.getNode(nodeName);
        return node != null ? node.getText() : null;
    }
    
    /**
     * Unlike getOptionalNodeValue, a missing node is an error here.
     */
    public String getNodeValue(@NotNull String nodeName) throws SignMeResponseException {
        XmlNode node = this.getNode(nodeName);
        if (null == node)
        {
            throw new SignMeResponseException(nodeName+" node not found in the sign-me's " + responseName + " '"+responseNode+"'.");
        }
        return node.getText();
    }
    
    public XmlNode getNode(@NotNull String nodeName) throws SignMeResponseException {
        XmlNode node;
        try {
            node = this.findChildNode(this.responseNode, nodeName);
            return node;
        }
        catch(ParseException e)
        {
            throw new SignMeResponseException("Could not parse the "+nodeName+" node in sign-me's " + responseName + " '"+ responseNode + "': " + e.getMessage(), e);
        }
    }

    private final XmlNode findChildNode(@NotNull XmlNode searchNodeBase, @NotNull String nodeName) throws java.text.ParseException {
        return searchNodeBase.getChild(nodeName);
    }
}
