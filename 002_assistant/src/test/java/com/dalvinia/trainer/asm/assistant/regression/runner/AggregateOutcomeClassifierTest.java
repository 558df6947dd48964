package com.dalvinia.trainer.asm.assistant.regression.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.dalvinia.trainer.asm.assistant.regression.scorecard.AggregateOutcome;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.Outcome;

/**
 * The classifier's rules: a single attempt, or attempts that all agree, give the aggregate of the
 * same name; attempts that disagree give FLAKY.
 */
class AggregateOutcomeClassifierTest {

    static Stream<Arguments> attempts() {
        List<Arguments> cases = new ArrayList<>();
        for (Outcome o : Outcome.values()) {
            cases.add(Arguments.of(Collections.singletonList(o), AggregateOutcome.valueOf(o.name())));
        }
        cases.add(Arguments.of(Arrays.asList(Outcome.FAIL, Outcome.FAIL, Outcome.FAIL), AggregateOutcome.FAIL));
        cases.add(Arguments.of(Arrays.asList(Outcome.PASS, Outcome.FAIL), AggregateOutcome.FLAKY));
        cases.add(Arguments.of(Arrays.asList(Outcome.TIMEOUT, Outcome.TIMEOUT, Outcome.PASS), AggregateOutcome.FLAKY));
        return cases.stream();
    }

    @ParameterizedTest
    @MethodSource("attempts")
    void classifiesTheAttempts(List<Outcome> attempts, AggregateOutcome expected) {
        assertEquals(expected, new AggregateOutcomeClassifier().classify(attempts));
    }
}
