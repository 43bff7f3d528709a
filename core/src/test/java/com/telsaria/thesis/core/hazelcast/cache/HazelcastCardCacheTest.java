/*
 * Starts a standalone Hazelcast member with no network joining and with the predicates'
 * serialization factory registered. It fills a card map and has a HazelcastCardCache subclass
 * count one folder's cards in a single batchCount call. A throwaway Spring context holding the
 * objects cache manager and the card predicate factory is installed in AppContext during each
 * test. The previous context is put back afterwards. The counter object pairs a state predicate
 * with a predicate on the user's card info and writes its result into the folder.
 */
package com.telsaria.thesis.core.hazelcast.cache;

import com.telsaria.cuba.core.app.cache.ObjectsCacheManager;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.appfolders.predicates.CardPredicateFactory;
import org.springframework.context.support.StaticApplicationContext;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.appfolders.hazelcast.CounterObject;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicatesSerializableFactory;
import com.telsaria.thesis.core.appfolders.predicates.CardStatePredicate;
import com.telsaria.thesis.core.appfolders.predicates.HasCardInfoForUserPredicate;
import com.telsaria.thesis.core.entity.TsCard;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.query.Predicates;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An app folder's counter computed in one batch over the cards of a Hazelcast card cache: the cards of
 * the state counted, the reminder style when one of them has a card info of the user.
 */
class HazelcastCardCacheTest {

    /** The context other tests of this JVM may have started, put back afterwards. */
    private org.springframework.context.ApplicationContext previousContext;

    /**
     * A new member for each test, shut down after it, so map contents never carry over.
     */
    private HazelcastInstance hazelcast;

    @BeforeEach
    void startHazelcast() {
        // the predicate factory loads every class of the app-folder packages, one of which takes beans when loaded
        StaticApplicationContext context = new StaticApplicationContext();
        context.registerSingleton("cuba_ObjectsCacheManager", ObjectsCacheManager.class);
        context.registerSingleton(CardPredicateFactory.NAME, CardPredicateFactory.class);
        context.refresh();
        previousContext = AppContext.getApplicationContext();
        AppContext.setApplicationContext(context);

        // The named config with multicast and TCP/IP join disabled keeps the member alone;
        // phone-home is turned off as well.
        Config config = new Config("c3-card-cache-test");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
        // Registering the factory under its id lets Hazelcast deserialize the project's predicates
        // when the query runs.
        config.getSerializationConfig().addDataSerializableFactory(PredicatesSerializableFactory.FACTORY_ID,
                new PredicatesSerializableFactory());
        hazelcast = Hazelcast.newHazelcastInstance(config);
    }

    @AfterEach
    void stopHazelcast() {
        hazelcast.shutdown();
        // Restores the previous context, possibly null, once the member is down.
        AppContext.setApplicationContext(previousContext);
    }

    @Test
    void countsTheCardsOfAFolderInOneBatch() {
        UUID userId = UUID.randomUUID();
        IMap<UUID, Entity> cards = hazelcast.getMap("CardCache");
        // Five cards: three whose state text contains Approval, one of which has a card info for
        // the user, plus a New card and a Done card that also has one.
        put(cards, card("New", null));
        put(cards, card("Approval", null));
        put(cards, card("Approval", userId));
        put(cards, card("Approval, Registration", null));
        put(cards, card("Done", userId));

        AppFolder folder = new AppFolder();
        // Predicates.alwaysTrue() lets every card through the first filter; the state predicate
        // picks the cards counted, and the user predicate governs the reminder style.
        CounterObject onApproval = new CounterObject(folder, "cards", Predicates.alwaysTrue(),
                new CardStatePredicate(Collections.singletonList("Approval")),
                new HasCardInfoForUserPredicate(userId));

        // Points the cache at this test's member and at the "CardCache" map filled above.
        HazelcastCardCache cache = new HazelcastCardCache() {
            @Override
            protected HazelcastInstance getCacheInstance() {
                return hazelcast;
            }

            @Override
            protected String getMapName() {
                return "CardCache";
            }
        };
        // batchCount fills the counter and updateFolder copies its result into the folder; both
        // calls are needed before the asserts.
        cache.batchCount(Collections.singletonList(onApproval));
        onApproval.updateFolder();

        // 3 is the number of cards with Approval in their state, "Approval, Registration"
        // included; the style is "cardremind" because one of the counted Approval cards has a card
        // info of the user.
        assertEquals(3, folder.getQuantity());
        assertEquals("cardremind", folder.getItemStyle());
    }

    /**
     * The user set stays unset when no user id is given.
     */
    private static TsCard card(String state, UUID cardInfoUserId) {
        TsCard card = new TsCard();
        card.setState(state);
        if (cardInfoUserId != null)
            card.setCardInfoUsersIds(new HashSet<>(Collections.singleton(cardInfoUserId)));
        return card;
    }

    private static void put(IMap<UUID, Entity> map, TsCard card) {
        map.put(card.getId(), card);
    }
}
