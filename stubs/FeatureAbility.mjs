// Stand-in for the device's JavaScript global FeatureAbility. callAbility hands the action to the
// Java device stand-in, ohos.ace.ability.AceInternalAbility, which java finds on CLASSPATH.
import { execFileSync } from 'node:child_process';

globalThis.FeatureAbility = {
    async callAbility(action) {
        return execFileSync('java', ['ohos.ace.ability.AceInternalAbility', JSON.stringify(action)],
            { encoding: 'utf8' });
    },
};
