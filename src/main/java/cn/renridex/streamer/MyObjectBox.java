/*
 * Builds the ObjectBox store configuration for three entities, Connection, ImageLayerConfig and
 * IncomingConnection. getModel records the last used entity, index and relation ids, describes
 * each entity's properties with their ids and stored types, and serializes the result to bytes.
 * builder() passes those bytes to a BoxStoreBuilder and registers each entity's info object.
 * Entity names, ids and property ids must stay as they are for existing stored data to map back
 * onto the same fields.
 */
package cn.renridex.streamer;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

public class MyObjectBox {

    /**
     * Returns an unbuilt builder so the caller can add further options before building the store.
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(Connection_.__INSTANCE);
        builder.entity(ImageLayerConfig_.__INSTANCE);
        builder.entity(IncomingConnection_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity id is 3, the pair ImageLayerConfig uses; index and relation ids are zero
        // because no indexes or relations are declared.
        modelBuilder.lastEntityId(3, 5472301419566758316L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(0, 0L);

        buildEntityConnection(modelBuilder);
        buildEntityImageLayerConfig(modelBuilder);
        buildEntityIncomingConnection(modelBuilder);
        // The finished model is handed over as a flat byte array.
        return modelBuilder.build();
    }

    private static void buildEntityConnection(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Connection");
        // The last property id 17 matches originalUri, the highest id in this entity; a new
        // property would take the next id.
        entityBuilder.id(1, 7954885830087476369L).lastPropertyId(17, 6053459874769139380L);
        // Objects are created through the no-argument constructor and their fields are filled
        // afterwards.
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        // Changing the stored type of an existing property id changes how the stored value is read.
        entityBuilder.property("id", PropertyType.Long).id(1, 2361487385399421665L).flags(PropertyFlags.ID);
        entityBuilder.property("name", PropertyType.String).id(2, 4572806561180650306L);
        entityBuilder.property("url", PropertyType.String).id(3, 8386780568309015362L);
        entityBuilder.property("mode", PropertyType.Int).id(4, 1496129950917063305L);
        entityBuilder.property("active", PropertyType.Bool).id(5, 2586440858565738744L);
        entityBuilder.property("username", PropertyType.String).id(6, 3098040394108513054L);
        entityBuilder.property("password", PropertyType.String).id(7, 7077264584253588814L);
        entityBuilder.property("auth", PropertyType.Int).id(8, 4004646357495859939L);
        entityBuilder.property("passphrase", PropertyType.String).id(9, 7182797628971617632L);
        entityBuilder.property("pbkeylen", PropertyType.Int).id(10, 7869770654119326465L);
        entityBuilder.property("latency", PropertyType.Int).id(11, 3232140282434573789L);
        entityBuilder.property("maxbw", PropertyType.Int).id(12, 5408498777172278654L);
        entityBuilder.property("streamid", PropertyType.String).id(13, 7341199888318604397L);
        entityBuilder.property("srtMode", PropertyType.Int).id(14, 894538337948599104L);
        // Ids, not declaration order, identify properties: retransmitalgo holds 16 and ristProfile
        // 15 even though retransmitalgo is declared first.
        entityBuilder.property("retransmitalgo", PropertyType.Int).id(16, 5345907833512645711L);
        entityBuilder.property("ristProfile", PropertyType.Int).id(15, 1262519826935205513L);
        entityBuilder.property("originalUri", PropertyType.String).id(17, 6053459874769139380L);

        entityBuilder.entityDone();
    }

    private static void buildEntityImageLayerConfig(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ImageLayerConfig");
        // The last property id 9 belongs to cacheUrl, which is declared fourth; ids 4 to 8 follow
        // it.
        entityBuilder.id(3, 5472301419566758316L).lastPropertyId(9, 5929895738923563223L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 865971076932615208L).flags(PropertyFlags.ID);
        entityBuilder.property("name", PropertyType.String).id(2, 4475498983906710098L);
        entityBuilder.property("url", PropertyType.String).id(3, 6323608920827321266L);
        entityBuilder.property("cacheUrl", PropertyType.String).id(9, 5929895738923563223L);
        entityBuilder.property("active", PropertyType.Bool).id(4, 259464350584371318L);
        entityBuilder.property("zIndex", PropertyType.Int).id(5, 929831995216854273L);
        entityBuilder.property("displaySize", PropertyType.Float).id(6, 2532435410604372191L);
        entityBuilder.property("displayPosX", PropertyType.Float).id(7, 7592931374902010435L);
        entityBuilder.property("displayPosY", PropertyType.Float).id(8, 542824748868652013L);

        entityBuilder.entityDone();
    }

    private static void buildEntityIncomingConnection(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("IncomingConnection");
        // Property ids are per entity: here 16 is buffering, a field Connection lacks, while
        // retransmitalgo takes 17 and originalUri the last id, 18.
        entityBuilder.id(2, 162701690512753232L).lastPropertyId(18, 430425278177930738L);
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 9018883887870333216L).flags(PropertyFlags.ID);
        entityBuilder.property("name", PropertyType.String).id(2, 3061601378704619960L);
        entityBuilder.property("url", PropertyType.String).id(3, 8745847464726315118L);
        entityBuilder.property("mode", PropertyType.Int).id(4, 6536544988259032660L);
        entityBuilder.property("active", PropertyType.Bool).id(5, 546798627831783551L);
        entityBuilder.property("username", PropertyType.String).id(6, 39085109316548987L);
        entityBuilder.property("password", PropertyType.String).id(7, 2053697452743922130L);
        entityBuilder.property("auth", PropertyType.Int).id(8, 483712271375237113L);
        entityBuilder.property("passphrase", PropertyType.String).id(9, 6169653603648259838L);
        entityBuilder.property("pbkeylen", PropertyType.Int).id(10, 6112152212435132624L);
        entityBuilder.property("latency", PropertyType.Int).id(11, 7438662126015475188L);
        entityBuilder.property("maxbw", PropertyType.Int).id(12, 4586432143857491501L);
        entityBuilder.property("streamid", PropertyType.String).id(13, 1412628077007285936L);
        entityBuilder.property("srtMode", PropertyType.Int).id(14, 3287916423689040954L);
        entityBuilder.property("retransmitalgo", PropertyType.Int).id(17, 3612046983408825727L);
        entityBuilder.property("ristProfile", PropertyType.Int).id(15, 7464442024024484655L);
        entityBuilder.property("originalUri", PropertyType.String).id(18, 430425278177930738L);
        entityBuilder.property("buffering", PropertyType.Int).id(16, 2601375183489298504L);

        entityBuilder.entityDone();
    }

}
