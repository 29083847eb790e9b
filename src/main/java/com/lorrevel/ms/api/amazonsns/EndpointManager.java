/*
 * Wraps the Amazon SNS mobile-push calls for platform endpoints: checking whether an endpoint is
 * enabled, creating one from an OS name and device token, publishing a JSON-structured message to
 * it, and reading or writing its attributes. Each public method asks ClientManager for an SNS
 * client bound to the region field, builds one SDK request and returns a single value from the
 * response. PlatformManager is consulted only when an endpoint is created. Service errors are not
 * caught here, so they reach the caller.
 */
package com.lorrevel.ms.api.amazonsns;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;

public class EndpointManager {

    private PlatformManager platformManager;
    private ClientManager clientManager;
    /**
     * Every call in this class goes to this region; nothing in the class assigns it after
     * initialization.
     */
    private Region region = Region.getRegion(Regions.EU_WEST_1);

    /**
     * Maps an AWS region name such as "sa-east-1" to its Regions constant. Any other name,
     * including upper-case forms, falls back to EU_WEST_1, and a null name throws from the string
     * switch.
     */
    private Regions getRegions(String region) {
        switch (region) {
            case "us-east-1":
                return Regions.US_EAST_1;
            case "us-west-2":
                return Regions.US_WEST_2;
            case "us-west-1":
                return Regions.US_WEST_1;
            case "eu-west-1":
                return Regions.EU_WEST_1;
            case "eu-central-1":
                return Regions.EU_CENTRAL_1;
            case "ap-southeast-1":
                return Regions.AP_SOUTHEAST_1;
            case "ap-southeast-2":
                return Regions.AP_SOUTHEAST_2;
            case "ap-northeast-1":
                return Regions.AP_NORTHEAST_1;
            case "sa-east-1":
                return Regions.SA_EAST_1;
            default:
                return Regions.EU_WEST_1;
        }
    }

    /**
     * Each instance builds its own client and platform helpers rather than sharing them.
     */
    public EndpointManager() {
        clientManager = new ClientManager();
        platformManager = new PlatformManager();
    }

    /**
     * Returns true only when the endpoint's "Enabled" attribute parses as true,
     * case-insensitively. A null or empty ARN returns false without a service call, and an empty
     * attribute map also gives false.
     */
    public boolean isPlatformEndpointValid(String arn) {
        if (arn == null || "".equals(arn)) {
            return false;
        }
        AmazonSNS snsClient = clientManager.newAmazonSNSClientForRegion(region);

        GetEndpointAttributesRequest endpointRequest = new GetEndpointAttributesRequest();
        endpointRequest.setEndpointArn(arn);

        GetEndpointAttributesResult endpointResult = snsClient.getEndpointAttributes(endpointRequest);

        if (endpointResult != null && endpointResult.getAttributes().size() > 0) {
            Map<String, String> attributes = endpointResult.getAttributes();
            return attributes.get("Enabled") != null && Boolean.parseBoolean(attributes.get("Enabled"));
        }
        return false;
    }

    /**
     * The platform ARN is chosen by OS prefix. An OS that is neither Android nor iOS yields an
     * empty ARN, which is still sent. The new endpoint's ARN is returned.
     */
    public String createPlatformEndpoint(String OS, String deviceToken) {
        String platformArn = platformManager.getPlatformArn(OS);

        AmazonSNS snsClient = clientManager.newAmazonSNSClientForRegion(region);
        CreatePlatformEndpointRequest endpointRequest = new CreatePlatformEndpointRequest();

        endpointRequest.setPlatformApplicationArn(platformArn);
        endpointRequest.setToken(deviceToken);

        // An empty map is attached, so the endpoint is created with only the platform ARN and
        // token.
        Map<String, String> attributes = new HashMap<String, String>();
        endpointRequest.setAttributes(attributes);

        CreatePlatformEndpointResult endpointResult = snsClient.createPlatformEndpoint(endpointRequest);

        return endpointResult.getEndpointArn();
    }

    public String publishToEndpoint(String arn, String message) {
        AmazonSNS snsClient = clientManager.newAmazonSNSClientForRegion(region);

        PublishRequest publishRequest = new PublishRequest();
        publishRequest.setMessage(message);
        publishRequest.setTargetArn(arn);
        // The "json" structure makes SNS read the message as a JSON object of per-platform strings
        // with a "default" entry, the shape AmazonSNSMessage.getAmazonPayload builds.
        publishRequest.setMessageStructure("json");

        PublishResult publishResult = snsClient.publish(publishRequest);

        return publishResult.getMessageId();
    }


    /**
     * Returns the endpoint's attributes as the service reports them, for example its "Enabled"
     * flag and "Token".
     */
    public Map<String,String> getAttributes(String arn) {
        AmazonSNS snsClient = clientManager.newAmazonSNSClientForRegion(region);

        GetEndpointAttributesRequest getAttr = new GetEndpointAttributesRequest();
        getAttr.setEndpointArn(arn);

        GetEndpointAttributesResult res = snsClient.getEndpointAttributes(getAttr);

        return res.getAttributes();
    }

    /**
     * Sends the given map as the endpoint's new attribute values, for example {"Token": newToken,
     * "Enabled": "true"}.
     */
    public void setAttributes(String arn, Map<String,String> attr) {
        AmazonSNS snsClient = clientManager.newAmazonSNSClientForRegion(region);

        SetEndpointAttributesRequest setAttr = new SetEndpointAttributesRequest();
        setAttr.setEndpointArn(arn);
        setAttr.setAttributes(attr);

        snsClient.setEndpointAttributes(setAttr);
    }
}
