/*
 * Spring Data JPA repository giving CRUD and paging access to PhoneMessage entities keyed by Long
 * ids, with no query methods of its own.
 */
package com.bradadex.send.dao;

import com.bradadex.send.model.vo.PhoneMessage;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PhoneMessageRepository extends JpaRepository<PhoneMessage,Long> {
}
