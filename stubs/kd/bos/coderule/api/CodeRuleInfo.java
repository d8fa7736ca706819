// Stand-in of the host platform: a code rule (declared in entity bos_coderule): the entity it numbers
// and the prefix of its numbers.
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

public class CodeRuleInfo {
    private final long id;
    private final String prefix;
    private final List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();

    public CodeRuleInfo(long id, String prefix) {
        this.id = id;
        this.prefix = prefix;
    }

    public long getId() {
        return id;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The rule's parts taken from the numbered object; a stand-in rule is prefix + sequence only, so none. */
    public List<CodeRuleEntryInfo> getRuleEntry() {
        return ruleEntry;
    }
}
