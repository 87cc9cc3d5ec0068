/*
 * Registers one ingest processor with Elasticsearch: getProcessors returns a single-entry map from
 * PerfCheckProcessor.TYPE to a factory built with the node client, cast to NodeClient.
 */
package com.rendalin.perfcheck;

import java.util.Collections;
import java.util.Map;

import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.plugins.IngestPlugin;
import org.elasticsearch.plugins.Plugin;

public class PerfCheckPlugin extends Plugin implements IngestPlugin {

    @Override
    public Map<String, Processor.Factory> getProcessors(Processor.Parameters parameters) {
        return Collections.singletonMap(PerfCheckProcessor.TYPE, new PerfCheckProcessor.Factory((NodeClient) parameters.client));
    }

}
