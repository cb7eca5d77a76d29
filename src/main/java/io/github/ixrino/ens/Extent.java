/*
 * Holds an ENSIP15 instance together with a set of groups and a list of code points.
 */
package io.github.ixrino.ens;

import io.github.adraffy.ens.ENSIP15;
import io.github.adraffy.ens.Group;
import java.util.ArrayList;
import java.util.HashSet;

class Extent {
	final ENSIP15 ensip15;
	final HashSet<Group> groups;
	final ArrayList<Integer> cps;
	Extent(ENSIP15 ensip15) {
		this.ensip15 = ensip15;
		this.groups = new HashSet<>();
		this.cps = new ArrayList<>();
	}
}
