// Stand-in of the host platform: a code rule (declared in entity bos_coderule): the entity it numbers
// and the prefix of its numbers.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final long id;
    private final String prefix;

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
}
