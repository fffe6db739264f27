/*
 * Spring Data JPA repository giving CRUD and paging access to MsgManage entities keyed by Long
 * ids, with no query methods of its own.
 */
package com.bradadex.send.dao;

import com.bradadex.send.model.vo.MsgManage;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MsgManageRepository extends JpaRepository<MsgManage,Long> {


}
