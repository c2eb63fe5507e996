package com.nordara.storm.streaming.applications;

import com.nordara.storm.configs.app.CloudAPISettings;
import com.nordara.storm.configs.app.CloudMQTTSettings;

/**
 * An application whose streams come from the cloud API and whose statistics go to the message
 * broker.
 */
public interface ICloudApplication extends IApplication {
    CloudMQTTSettings getCloudMQTTSettings();

    CloudAPISettings getCloudAPISettings();
}
