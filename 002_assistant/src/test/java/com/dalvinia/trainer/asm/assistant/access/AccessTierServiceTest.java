package com.dalvinia.trainer.asm.assistant.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.privilege.PrivilegeManager;

/**
 * With the licence refused the user is a free one: the AI Assistant's account gate
 * lets a signed-in free account through and asks an unsigned user to sign in.
 */
class AccessTierServiceTest {

    private static final String PORTAL_ACCOUNT = "PortalAccount";

    @AfterEach
    void signOut() {
        System.clearProperty(PORTAL_ACCOUNT);
    }

    @Test
    void refusedLicenceGivesTheFreeTierAndTheGateWantsAnAccount() {
        System.setProperty(PORTAL_ACCOUNT, " ");
        assertNull(PrivilegeManager.getInstance().getLoadTestPrivilegeSet());
        assertEquals(AccountTierService.AccountTier.FREE, AccountTierService.getCurrentTier());
        assertFalse(AccountTierService.canUseAiAssistant());

        AccessTierService.AccessResult anonymous = new AccessTierService().getCurrentAccess();
        assertEquals(AccessTierService.AccessTier.FREE_VERSION, anonymous.getTier());
        assertEquals("anonymous", anonymous.getUserId());

        System.setProperty(PORTAL_ACCOUNT, "tester@example.com");
        assertTrue(AccountTierService.canUseAiAssistant());
        assertEquals(AccountTierService.AccountTier.FREE, AccountTierService.getCurrentTier());
        AccessTierService.AccessResult signedIn = new AccessTierService().getCurrentAccess();
        assertEquals(AccessTierService.AccessTier.FREE_VERSION, signedIn.getTier());
        assertEquals("tester@example.com", signedIn.getDisplayName());
        assertNotEquals("tester@example.com", signedIn.getUserId());
    }
}
