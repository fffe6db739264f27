/*
 * Three push priorities, mapped to levels 1, 2 and 3 in declaration order.
 */
package com.bradadex.send.enums;

/**
 * 推送优先级
 */
public enum PushLevelEnum {

	FIRST_LEVEL(1), SECOND_LEVEL(2), THIRD_LEVEL(3);

	private final Integer level;

	PushLevelEnum(Integer level) {
		this.level = level;
	}

	public Integer getLevel() {
		return level;
	}
}
